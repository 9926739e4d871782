// Stand-in for the takusemba Spotlight library (com.takusemba.spotlight): a tutorial overlay shown over
// the screen; dismiss() takes the overlay view out of its parent.
package com.takusemba.spotlight

import android.view.View
import android.view.ViewGroup

class Spotlight(private val overlay: View) {
    fun dismiss() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }
}
