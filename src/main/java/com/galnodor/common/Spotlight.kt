package com.galnodor.common

/** The tutorial overlay. */
typealias Spotlight = com.takusemba.spotlight.Spotlight
