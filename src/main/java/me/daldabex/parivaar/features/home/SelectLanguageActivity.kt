/*
 * Lets the user pick English or Gujarati and then restarts the app in that language. Each language
 * button highlights itself, resets the other button, rewrites the prompt and hint, shows the next
 * button and records its own label in languageSelected. The next button then hands that label to
 * gotoHome.
 */
package me.daldabex.parivaar.features.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.floatingactionbutton.FloatingActionButton

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class SelectLanguageActivity : AppCompatActivity() {

    private var englishbutton: AppCompatButton? = null
    private var gujaratibutton: AppCompatButton? = null
    private var selectLanguageLabel: TextView? = null
    private var hintText: TextView? = null
    private var nextbutton: FloatingActionButton? = null
    /**
     * Holds the text of the language button tapped last; both click handlers overwrite it.
     */
    private var languageSelected: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_language)
        englishbutton = findViewById(R.id.activity_select_language_english_button)
        gujaratibutton = findViewById(R.id.activity_select_language_gujarati_button)
        nextbutton = findViewById(R.id.activity_select_language_next_button)
        selectLanguageLabel = findViewById(R.id.activity_select_language_label_text)
        hintText = findViewById(R.id.activity_select_language_hint_text)
        // Swapping the two background selectors marks which button is current, and the label and
        // hint are rewritten in the chosen language so the choice shows at once.
        englishbutton!!.setOnClickListener {
            gujaratibutton!!.setBackgroundResource(R.drawable.language_select_button_selector)
            englishbutton!!.setBackgroundResource(R.drawable.login_button_selector)
            selectLanguageLabel!!.text = "select language"
            hintText!!.text = "You can always change the language from Settings"
            nextbutton!!.visibility = View.VISIBLE
            languageSelected = englishbutton!!.text.toString()
        }


        gujaratibutton!!.setOnClickListener {
            englishbutton!!.setBackgroundResource(R.drawable.language_select_button_selector)
            gujaratibutton!!.setBackgroundResource(R.drawable.login_button_selector)
            selectLanguageLabel!!.text = "ભાષા પસંદ કરો"
            hintText!!.text = "તમે હંમેશા સેટિંગ્સમાંથી ભાષા બદલી શકો છો"
            nextbutton!!.visibility = View.VISIBLE
            languageSelected = gujaratibutton!!.text.toString()
        }

        nextbutton!!.setOnClickListener {
            gotoHome()
        }
    }

    /**
     * Saves the chosen label through AppUtils, then starts the package's launch intent with
     * FLAG_ACTIVITY_CLEAR_TOP. If the entry activity is already in the task, that flag finishes
     * the activities above it, so the app starts again from its entry point.
     */
    fun gotoHome() {
        AppUtils.setLocaleInSharedPreferences(this, languageSelected)
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
}
