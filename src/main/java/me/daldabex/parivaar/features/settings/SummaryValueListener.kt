/*
 * Keeps a preference's summary matching its value, and turns a user's language pick into a saved
 * locale plus an app relaunch. For list preferences the summary is set first, then
 * SettingsActivity.onLoad decides whether this call is the initial binding, which only clears the
 * flag, or a real choice. Other preferences simply show the raw string.
 */
package me.daldabex.parivaar.features.settings

import android.content.Intent
import android.preference.ListPreference
import android.preference.Preference

import me.daldabex.parivaar.app.utils.AppUtils

internal object SummaryValueListener : Preference
.OnPreferenceChangeListener{

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val stringValue = newValue.toString()

        if (preference is ListPreference) {

            var index = preference.findIndexOfValue(stringValue)
            // A value missing from the entry values, such as the "" used when nothing is saved
            // yet, falls back to the first entry.
            if (index == -1) {
                index = 0
            }

            preference.summary =
                if (index >= 0) preference.entries[index]
                else null

            // The first call comes from binding the summary, not from a user choice
            if (SettingsActivity.onLoad) {
                SettingsActivity.onLoad = false

                return true
            }

            // The entry's display text, not its stored value, is what gets saved as the locale.
            AppUtils.setLocaleInSharedPreferences(
                SettingsActivity.context!!, preference.entries[index].toString())

            with (SettingsActivity.context) {
                val packageManager = this!!.packageManager
                // Relaunching the app's launch activity with CLEAR_TOP rebuilds the screens so
                // they pick up the new locale.
                val intent = packageManager.getLaunchIntentForPackage(packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

        } else {
            preference.summary = stringValue
        }
        // Returning true lets the preference persist the new value.
        return true
    }
}
