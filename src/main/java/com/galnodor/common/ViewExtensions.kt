package com.galnodor.common

import android.view.View

/** Makes this view visible. */
fun View.show() = ViewUtils.show(this)

/** Removes this view from the layout (GONE). */
fun View.hide() = ViewUtils.hide(this)
