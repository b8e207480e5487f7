/*
 * Forwards the activity's lifecycle to an AppCompatDelegate, which supplies the support action bar
 * that subclasses read through supportActionBar.
 */
package me.daldabex.parivaar.features.settings

import android.os.Bundle
import android.preference.PreferenceActivity
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

/**
 * A PreferenceActivity with AppCompat's action bar, through an AppCompatDelegate. Needs an
 * AppCompat theme with an action bar.
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Created on first use, which is the first line of onCreate, so it exists before any other
     * override forwards to it.
     */
    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory has to be installed before super.onCreate can inflate anything, or
        // AppCompat's widget substitution does not take place.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }
}
