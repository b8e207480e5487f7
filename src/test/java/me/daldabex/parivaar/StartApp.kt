package me.daldabex.parivaar

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import me.daldabex.parivaar.features.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (build/start.sh), not part of the test suite: launches the launcher activity
 * against the local backend, waits for the home screen, prints its texts and writes a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        saveLanguage()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil(60000) {
            listOf(R.id.activity_home_posts_recycler_view, R.id.activity_home_village_recycler_view)
                .all { (activity.findViewById<RecyclerView>(it).adapter?.itemCount ?: 0) > 0 }
        }
        waitUntil { true }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/home-screen.txt").writeText(visibleTexts(root).joinToString("\n"))
    }
}
