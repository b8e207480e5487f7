/*
 * Runs the language picker once per language and checks what it stores and what home shows after
 * the restart it triggers. choose taps the language button and Next, requires the started intent
 * to match the package's launch intent, builds home from that intent and returns the saved code
 * paired with home's action-bar title.
 */
package me.daldabex.parivaar.features.home

import android.content.Context
import android.view.View
import me.daldabex.parivaar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectLanguageActivityTest {

    /** Taps the language button and Next; returns the saved langCode and the title of home relaunched. */
    private fun choose(button: Int): Pair<String?, CharSequence?> {
        val activity = Robolectric.buildActivity(SelectLanguageActivity::class.java).setup().get()
        activity.findViewById<View>(button).performClick()
        activity.findViewById<View>(R.id.activity_select_language_next_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // filterEquals compares action, data, type, component and categories but ignores extras,
        // so the picker must start exactly what a fresh launch would start.
        assertTrue(activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!.filterEquals(intent))
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        return activity.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).getString("langCode", null) to
            home.supportActionBar!!.title
    }

    @Test
    fun choosingALanguageSavesItAndRelaunchesHomeInIt() {
        assertEquals("gu" to "પરિવાર", choose(R.id.activity_select_language_gujarati_button))
        // English runs second, so this pair also shows that a later choice replaces the Gujarati
        // code stored just before.
        assertEquals("en" to "Parivaar", choose(R.id.activity_select_language_english_button))
    }
}
