package me.daldabex.parivaar.app.base

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Applies the language saved under LOCALE/langCode ("gu" or "en") to this screen's and the app's resources
 * before any content is set. With nothing saved the device language stays.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val langCode = newBase.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).getString("langCode", null)
            ?: return super.attachBaseContext(newBase)
        val locale = Locale(langCode)
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        newBase.applicationContext.resources.updateConfiguration(config, newBase.resources.displayMetrics)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
