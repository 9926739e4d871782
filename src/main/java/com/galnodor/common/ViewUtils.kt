package com.galnodor.common

import android.view.View

/** Visibility helpers for views. */
object ViewUtils {

    /** Makes a view ready for use: visible, enabled and clickable. */
    @JvmStatic
    fun prepare(view: View) {
        view.visibility = View.VISIBLE
        view.isEnabled = true
        view.isClickable = true
    }

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
