// Stand-in for the takusemba Spotlight library (com.takusemba.spotlight): the shape of a spotlight's
// lit area, drawn at the target point as the animation value grows.
package com.takusemba.spotlight.shape

import android.animation.TimeInterpolator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

interface Shape {
    val duration: Long
    val interpolator: TimeInterpolator
    fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint)
}
