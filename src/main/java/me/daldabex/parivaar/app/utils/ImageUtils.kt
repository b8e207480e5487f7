package me.daldabex.parivaar.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ImageUtils {

    private const val maxSide = 512

    /**
     * Decodes the image at path, scales it so its longer side is at most 512 px and returns it as
     * JPEG bytes.
     */
    fun compressImage(path: String): ByteArray {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = 1
        // Halving while decoding keeps large photos from filling memory before the exact scale.
        while (options.outWidth / (options.inSampleSize * 2) >= maxSide && options.outHeight / (options.inSampleSize * 2) >= maxSide)
            options.inSampleSize *= 2
        options.inJustDecodeBounds = false

        var bitmap = BitmapFactory.decodeFile(path, options)
        val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1)
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        return outputStream.toByteArray()
    }
}
