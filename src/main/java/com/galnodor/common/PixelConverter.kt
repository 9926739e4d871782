package com.galnodor.common

import android.content.Context

/** Converts sizes given as a percentage of the screen into pixels. */
class PixelConverter(context: Context) {

    private val metrics = context.resources.displayMetrics

    /** [widthPercentage] % of the screen width, in px. */
    fun convertWidth(widthPercentage: Float): Float = metrics.widthPixels * widthPercentage / 100f

    /** [heightPercentage] % of the screen height, in px. */
    fun convertHeight(heightPercentage: Float): Float = metrics.heightPixels * heightPercentage / 100f
}
