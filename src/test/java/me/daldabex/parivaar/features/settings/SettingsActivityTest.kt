/*
 * Robolectric tests of SettingsActivity's use of the Parse config: links, credits and the feedback
 * WhatsApp number. They also check the fallbacks when those config keys are deleted, and the
 * language picker. Before each test, SettingsActivity.onLoad is set and saveLanguage runs. The
 * language is then read back from the LOCALE shared preferences. Some tests open settings from the
 * home menu only after the config has loaded, so the screen shows backend values.
 */
package me.daldabex.parivaar.features.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.ListView
import com.parse.ParseConfig
import me.daldabex.parivaar.Backend
import me.daldabex.parivaar.R
import me.daldabex.parivaar.features.home.HomeActivity
import me.daldabex.parivaar.saveLanguage
import me.daldabex.parivaar.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The suppression lets the test write SettingsActivity.onLoad despite its visibility.
     */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @Before
    fun saveEnglish() {
        SettingsActivity.onLoad = true
        saveLanguage()
    }

    /**
     * Null when no language code has been stored.
     */
    private fun langCode() = app.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).getString("langCode", null)

    /**
     * Starts a config fetch and blocks until it completes, so ParseConfig.getCurrentConfig
     * reflects what the backend now holds.
     */
    private fun fetchConfig() = ParseConfig.getInBackground().let { task -> waitUntil { task.isCompleted } }

    private fun openFromHome(intent: Intent? = null): ActivityController<SettingsActivity> {
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // Waits for the config to reach the app, so the settings screen opened next sees the
        // backend values.
        waitUntil { ParseConfig.getCurrentConfig().getString("url_faq") != null }
        shadowOf(home).clickMenuItem(R.id.home_settings)
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
    }

    private fun fragment(settings: SettingsActivity) =
        settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    private fun click(settings: SettingsActivity, key: Int) {
        val adapter = fragment(settings).preferenceScreen.rootAdapter
        // Finds the list position of the preference whose key equals the string resource; first
        // throws if there is none.
        val position = (0 until adapter.count).first { (adapter.getItem(it) as Preference).key == settings.getString(key) }
        // Clicking the list row goes through the same path as a user's tap on that preference.
        fragment(settings).view!!.findViewById<ListView>(android.R.id.list).performItemClick(null, position, 0)
    }

    @Test
    fun settingsShowsConfigLinksCreditsAndSendsFeedback() {
        val settings = openFromHome().get()
        val params = Backend.request("GET", "config").getJSONObject("params")
        for (key in listOf("faq", "privacy", "terms"))
            // Each link preference opens the URL stored in the config under url_faq, url_privacy
            // or url_terms.
            assertEquals(Uri.parse(params.getString("url_$key")), fragment(settings).findPreference(key).intent.data)
        assertEquals(params.getString("en_app_credits"), fragment(settings).findPreference("app_credits").summary)
        assertEquals("English", fragment(settings).findPreference(settings.getString(R.string.key_select_language)).summary)
        // Opening settings must not start any other activity.
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals("en", langCode())

        click(settings, R.string.key_send_feedback)
        val whatsApp = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        // The feedback link is built from the config phone number and a URL-encoded message.
        assertEquals("https://api.whatsapp.com/send?phone=+919000000009&text=Query%20from%20the%20Parivaar%20app", whatsApp.dataString)
    }

    @Test
    fun withoutConfigValuesSettingsKeepsItsDefaults() {
        val keys = listOf("url_faq", "url_privacy", "url_terms", "en_app_credits", "contact_us_whatsapp_number")
        val saved = Backend.request("GET", "config").getJSONObject("params")
        // Parse's Delete operation removes each key from the server config.
        Backend.setConfig(JSONObject().apply { keys.forEach { put(it, JSONObject().put("__op", "Delete")) } })
        try {
            // Refetches, so the app's cached config also lacks the keys before settings is built.
            fetchConfig()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            for (key in listOf("faq", "privacy", "terms")) assertNull(fragment(settings).findPreference(key).intent.data)
            assertNull(fragment(settings).findPreference("app_credits").summary)
            click(settings, R.string.key_send_feedback)
            // With no contact number in the config, settings falls back to a built-in number.
            assertEquals("https://api.whatsapp.com/send?phone=+910000000000&text=Query%20from%20the%20Parivaar%20app",
                shadowOf(settings).nextStartedActivity.dataString)
        } finally {
            // Runs even if an assertion fails, putting back the saved values so other tests see
            // the full config. The fetch that follows refreshes the local cache.
            Backend.setConfig(JSONObject().apply { keys.forEach { put(it, saved.get(it)) } })
            fetchConfig()
        }
    }

    @Test
    fun pickingALanguageRelaunchesTheAppInIt() {
        val controller = openFromHome()
        controller.pause().resume()
        val language = fragment(controller.get()).findPreference(controller.get().getString(R.string.key_select_language)) as ListPreference
        // Calls the change listener as the preference would, and stores the value only if the
        // listener accepts it.
        if (language.onPreferenceChangeListener.onPreferenceChange(language, "gu")) language.value = "gu"
        val relaunch = shadowOf(controller.get()).nextStartedActivity
        // The relaunch must be the package's launcher intent; filterEquals compares action, data,
        // type, component and categories, but not extras.
        assertTrue(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.filterEquals(relaunch))
        assertEquals("gu", langCode())
        controller.pause().stop()

        // Reopening through the relaunch intent must show the settings title in Gujarati and start
        // no further relaunch.
        val settings = openFromHome(relaunch).get()
        assertEquals("સેટિંગ્સ", settings.supportActionBar!!.title)
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
