package com.galnodor.util

import android.view.View
import com.galnodor.common.ViewUtils

/** Makes this view visible. */
fun View.show() = ViewUtils.show(this)

/** Removes this view from the layout (GONE). */
fun View.hide() = ViewUtils.hide(this)
