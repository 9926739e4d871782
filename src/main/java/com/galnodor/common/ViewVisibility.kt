package com.galnodor.common

import android.view.View

/** Makes the view visible. */
fun show(view: View) = ViewUtils.show(view)

/** Removes the view from the layout (GONE). */
fun hide(view: View) = ViewUtils.hide(view)
