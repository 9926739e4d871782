package com.galnodor.common

import com.takusemba.spotlight.Spotlight

/** Holds the tutorial overlay being shown, so a screen can dismiss it. */
open class SpotlightHolder {
    var spotlight: Spotlight? = null
}
