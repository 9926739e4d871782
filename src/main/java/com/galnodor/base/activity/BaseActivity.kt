package com.galnodor.base.activity

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galnodor.MobAppsApplication
import com.galnodor.passageiro.debug.R

/**
 * Base of the app's screens: access to the application, a toolbar with title and back button, and
 * short messages.
 */
open class BaseActivity : AppCompatActivity() {

    val mobAppsApplication: MobAppsApplication
        get() = application as MobAppsApplication

    /** Java call form of [mobAppsApplication]. */
    fun getApp(): MobAppsApplication = mobAppsApplication

    /** Shows a short message. */
    open fun showMessage(@StringRes message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Makes the layout's toolbar (id `toolbar`), if there is one, the action bar, then sets its
     * title.
     */
    open fun setToolbarTitle(@StringRes title: Int) {
        attachToolbar()
        supportActionBar?.setTitle(title) ?: setTitle(title)
    }

    /** Shows the up button in the action bar; a tap on it arrives as `android.R.id.home`. */
    open fun enableBackButton() {
        attachToolbar()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun attachToolbar() {
        val toolbar = findViewById<android.view.View>(R.id.toolbar) as? Toolbar ?: return
        if (supportActionBar == null) {
            setSupportActionBar(toolbar)
        }
    }
}
