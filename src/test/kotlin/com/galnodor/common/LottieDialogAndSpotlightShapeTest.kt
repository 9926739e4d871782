/*
 * Checks the LottieAlertDialog builder and the drawing of RoundRectSpotlightShape. The dialog test
 * chains the setters, creates and shows the dialog, reads its views and clicks both buttons. The
 * shape test draws into bitmaps and reads back single pixels. It uses PixelConverter to get the
 * expected size in pixels and checks the edges, a rounded corner and a drawing at half scale.
 * NATIVE graphics mode is used so that Canvas calls really rasterise and getPixel returns the
 * drawn colour.
 */
package com.galnodor.common

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.galnodor.passageiro.debug.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LottieDialogAndSpotlightShapeTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun lottieDialogShowsItsTextsImageAndButtons() {
        val clicked = mutableListOf<String>()
        val lottie = LottieAlertDialog(activity, activity.layoutInflater)
            .setMessage("Corrida cancelada")
            .setAnimationResource(R.drawable.ic_error)
            .setPositiveListener(View.OnClickListener { clicked += "sim" })
            .setNegativeListener(View.OnClickListener { clicked += "não" })
            .setTitle(R.string.app_name)
        // create() returns a nullable dialog; !! makes the test fail at once if none is built.
        val dialog = lottie.create()!!
        dialog.show()
        assertTrue(dialog.isShowing)
        assertEquals("Corrida cancelada", lottie.getDescription().text.toString())
        assertEquals(activity.getString(R.string.app_name), dialog.findViewById<TextView>(R.id.title).text.toString())
        assertNotNull(dialog.findViewById<LottieAnimationView>(R.id.lottieAnimation).drawable)
        dialog.findViewById<View>(R.id.btnPositive).performClick()
        dialog.findViewById<View>(R.id.btnNegative).performClick()
        // The recorded order shows that the positive and negative buttons each call their own
        // listener.
        assertEquals(listOf("sim", "não"), clicked)
        lottie.dismiss()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun roundRectIsDrawnAroundThePointSizedByPixelConverter() {
        // The expected size treats 40 as the width and 20 as the height, each converted to pixels
        // for this activity. The shape is constructed with 20f, 40f and then 12f.
        val width = PixelConverter(activity).convertWidth(40f)
        val height = PixelConverter(activity).convertHeight(20f)
        val shape = RoundRectSpotlightShape(20f, 40f, 12f, activity)
        // The shape reports a fixed animation length of 500 ms.
        assertEquals(500L, shape.duration)
        // The bitmap is twice the shape's size in each direction plus 20 pixels, so the shape
        // drawn at the centre has an empty margin on every side.
        val bitmap = Bitmap.createBitmap((width * 2).toInt() + 20, (height * 2).toInt() + 20, Bitmap.Config.ARGB_8888)
        val center = PointF(bitmap.width / 2f, bitmap.height / 2f)
        shape.draw(Canvas(bitmap), center, 1f, Paint().apply { color = Color.RED })

        fun at(x: Float, y: Float) = bitmap.getPixel(x.toInt(), y.toInt())
        assertEquals(Color.RED, at(center.x, center.y))
        // The probes sit 1 pixel inside the left and bottom edges, and the later ones 2 pixels
        // outside. This pins the drawn rectangle to width by height around the centre point.
        assertEquals(Color.RED, at(center.x - width / 2 + 1, center.y))
        assertEquals(Color.RED, at(center.x, center.y + height / 2 - 1))
        // 0 is fully transparent, the initial content of a new ARGB_8888 bitmap.
        assertEquals(0, at(center.x - width / 2 - 2, center.y))
        assertEquals(0, at(center.x, center.y + height / 2 + 2))
        // rounded corner: the rectangle's very corner stays empty
        assertEquals(0, at(center.x - width / 2 + 1, center.y - height / 2 + 1))

        // At scale 0.5 the half-width shrinks from width/2 to width/4. For example, with a width
        // of 100 pixels the left edge moves from centre-50 to centre-25, so centre-49 is empty and
        // centre-24 is red.
        val half = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        shape.draw(Canvas(half), center, 0.5f, Paint().apply { color = Color.RED })
        assertEquals(0, half.getPixel((center.x - width / 2 + 1).toInt(), center.y.toInt()))
        assertEquals(Color.RED, half.getPixel((center.x - width / 4 + 1).toInt(), center.y.toInt()))
    }
}
