/*
 * Shows the settings screen as one preference fragment, which fills its FAQ, privacy, terms and
 * credits entries from the Parse remote config and keeps the language choice's summary bound to
 * its stored value. The companion's onLoad flag is shared with SummaryValueListener. The lifecycle
 * callbacks set it true on pause and stop and false on resume. The listener clears it after one
 * call, so binding the summary does not count as a language change. The static context saved in
 * onCreate is what the listener uses to store the locale and relaunch the app. Feedback clicks go
 * through onContactNow to WhatsApp.
 */
package me.daldabex.parivaar.features.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.MenuItem

import com.parse.ParseConfig

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class SettingsActivity : AppCompatPreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setTitle(R.string.settings_label)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Must be set before any user change reaches SummaryValueListener, which dereferences it
        // with !! when saving the locale and relaunching.
        context = baseContext

        // Replacing android.R.id.content makes the fragment the whole content view, so no layout
        // file is needed.
        fragmentManager.beginTransaction().replace(android.R.id.content,
            MainPreferenceFragment()).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow behaves like the back button; the item still goes on to super
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen re-arms the flag, so a fragment rebuilt on return treats its first
        // summary bind as a load rather than a choice.
        onLoad = true
    }

    override fun onStop() {
        super.onStop()
        onLoad = true
    }

    override fun onResume() {
        super.onResume()
        // A fragment rebuilt on the way back has bound its summary by now, so the next change is
        // the user's choice.
        onLoad = false
    }

    class MainPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)


            addPreferencesFromResource(R.xml.pref_main)

            // Each remote value is applied only when the config holds that key; otherwise the
            // preference keeps what pref_main gives it.
            if (ParseConfig.getCurrentConfig().getString("url_faq") != null)

                // The preference in pref_main must declare an intent, since only its data is
                // replaced here.
                findPreference("faq")
                    .intent
                    .data = Uri.parse(ParseConfig.getCurrentConfig().getString("url_faq"))

            if (ParseConfig.getCurrentConfig().getString("url_privacy") != null)

                findPreference("privacy")
                    .intent
                    .data = Uri.parse(ParseConfig.getCurrentConfig().getString("url_privacy"))

            if (ParseConfig.getCurrentConfig().getString("url_terms") != null)

                findPreference("terms")
                    .intent
                    .data = Uri.parse(ParseConfig.getCurrentConfig().getString("url_terms"))

            if (ParseConfig.getCurrentConfig().getString("en_app_credits") != null)

                findPreference("app_credits")
                    .summary = ParseConfig.getCurrentConfig().getString("en_app_credits")


            // Must come after addPreferencesFromResource, because findPreference only finds
            // preferences already loaded.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_select_language)))


            findPreference(getString(R.string.key_send_feedback)).onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        // The fragment is attached while its preferences can be clicked, so
                        // activity is present here.
                        SettingsActivity.onContactNow(activity!!)
                        return true
                    }

                }
        }
    }

    companion object {

        /**
         * True means the next call into SummaryValueListener is the binding call and must not
         * trigger a locale change.
         */
        internal var onLoad = true

        /**
         * Holds the base context of the latest SettingsActivity, for use by the object-level
         * listener.
         */
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null

        private val sBindPreferenceSummaryToValueListener = SummaryValueListener

        /**
         * Installs the listener, then calls it once by hand with the stored string ("" when
         * nothing is saved) so the summary shows the saved choice at once.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {

            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager
                    .getDefaultSharedPreferences(preference.context)
                    .getString(preference.key, ""),
            )
        }

        /**
         * The WhatsApp number is the prefix resource followed directly by the configured number,
         * or by query_phone_number when the config lacks that key; a prefix P and number N give
         * "PN".
         */
        fun onContactNow(activity: Activity) {

                    AppUtils.sendToWhatsapp(
                        activity,
                        String.format("%s%s",
                            activity.getString(R.string.phone_number_prefix_india),
                            if (ParseConfig.getCurrentConfig().getString(
                                    activity.getString(R.string.key_contact_us_whatsapp_number)
                                ) == null)
                                activity.getString(R.string.query_phone_number)
                            else
                                ParseConfig.getCurrentConfig().getString(
                                    activity.getString(R.string.key_contact_us_whatsapp_number)
                            )
                        ),
                        activity.getString(R.string.query_from_app_string)
                    )


        }

    }
}
