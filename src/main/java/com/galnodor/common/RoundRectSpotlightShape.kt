/*
 * Draws a Spotlight overlay cut-out as a rounded rectangle centred on the target point. Its size
 * grows with the animation value, while the corner radius stays fixed. Width and height are
 * converted once through PixelConverter at construction.
 */
package com.galnodor.common

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.animation.DecelerateInterpolator
import com.takusemba.spotlight.shape.Shape
import java.util.concurrent.TimeUnit

class RoundRectSpotlightShape @JvmOverloads constructor(
    height: Float,
    width: Float,
    private val cornerRadius: Float,
    context: Context,
    override val duration: Long = DEFAULT_DURATION,
    override val interpolator: TimeInterpolator = DEFAULT_INTERPOLATOR
) : Shape {

    private val widthPercentage: Float =
        PixelConverter(context).convertWidth(width)
    private val heightPercentage: Float =
        PixelConverter(context).convertHeight(height)

    override fun draw(
        canvas: Canvas,
        point: PointF,
        value: Float,
        paint: Paint
    ) {
        // Half-extents scale with value. For example, widthPercentage 200 with value 0.5 gives 50,
        // so the rect spans point.x - 50 to point.x + 50; value 0 collapses the rect to the point.
        val width = widthPercentage / 2 * value
        val height = heightPercentage / 2 * value
        val left = point.x - width
        val top = point.y - height
        val right = point.x + width
        val bottom = point.y + height

        val rect = RectF(left, top, right, bottom)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    companion object Companion {
        /**
         * This converts milliseconds to milliseconds, so the default is 500.
         */
        val DEFAULT_DURATION = TimeUnit.MILLISECONDS.toMillis(500)
        val DEFAULT_INTERPOLATOR = DecelerateInterpolator(2f)
    }
}
