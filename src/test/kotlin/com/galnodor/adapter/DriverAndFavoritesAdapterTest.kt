package com.galnodor.adapter

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.model.FavoritePlaces.Place
import com.galnodor.models.Driver
import com.galnodor.passageiro.debug.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverAndFavoritesAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun <T> clicks() = mutableListOf<T>().let { it to object : ItemClickListener<T> { override fun onItemClick(item: T) { it += item } } }

    /** The rows of the adapter, bound in a laid-out RecyclerView. */
    private fun rows(adapter: RecyclerView.Adapter<*>): List<View> {
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 3000)
        return (0 until adapter.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun driverRowsShowPhotoNameModelPlateAndReportTheSelectedDriver() {
        val ana = Driver().apply { put("nome", "Ana"); put("modeloMoto", "Fan 160"); put("placa", "ABC1D23") }
        val bia = Driver().apply { put("nome", "Bia"); put("modeloMoto", "Onix"); put("placa", "XYZ9K87") }
        val (selected, listener) = clicks<Driver>()
        val rows = rows(DriverListAdapter(listOf(ana, bia), listener))

        assertEquals("Ana", rows[0].findViewById<TextView>(R.id.nameDriver).text.toString())
        assertEquals("Fan 160 - ABC1D23", rows[0].findViewById<TextView>(R.id.modelDriver).text.toString())
        assertEquals("Onix - XYZ9K87", rows[1].findViewById<TextView>(R.id.modelDriver).text.toString())
        // no photo: Glide puts the default icon, cropped to a circle, in place of the layout's own
        val photo = rows[0].findViewById<ImageView>(R.id.imageDriver)
        val initial = photo.drawable
        for (i in 0 until 150) { shadowOf(Looper.getMainLooper()).idle(); if (photo.drawable !== initial) break; Thread.sleep(20) }
        assertTrue(photo.drawable is BitmapDrawable && photo.drawable !== initial)

        rows[1].findViewById<View>(R.id.selectDriver).performClick()
        rows[0].findViewById<View>(R.id.selectDriver).performClick()
        assertEquals(listOf(bia, ana), selected)
        assertEquals(0, rows(DriverListAdapter(null, listener)).size)
    }

    @Test
    fun favoriteRowsShowAddressSecondaryBoldLastRowsAndReportTheTappedPlace() {
        val later = activity.getString(R.string.activity_search_inform_destiny_later)
        val places = arrayListOf<Place?>(Place("Rua A, 10", "Centro"), Place("Rua B, 20", null), Place(later, null), Place("Casa", " "))
        val (tapped, listener) = clicks<Place>()
        val rows = rows(FavoritesAdapter(places, listener))

        fun address(i: Int) = rows[i].findViewById<TextView>(R.id.address)
        fun secondary(i: Int) = rows[i].findViewById<TextView>(R.id.secondary)
        fun icon(i: Int) = rows[i].findViewById<ImageView>(R.id.icPlace).drawable.constantState
        val star = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_star_with_circle, null)!!.constantState
        val add = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_shortcut_add_location, null)!!.constantState

        assertEquals("Rua A, 10", address(0).text.toString())
        assertEquals("Centro", secondary(0).text.toString())
        assertEquals(View.VISIBLE, secondary(0).visibility)
        assertNotEquals(View.VISIBLE, secondary(1).visibility)
        assertNotEquals(View.VISIBLE, secondary(3).visibility)
        assertEquals(listOf(false, false, true, true), (0..3).map { address(it).typeface?.style == Typeface.BOLD })
        assertEquals(listOf(star, star, add, add), (0..3).map { icon(it) })

        rows[2].performClick()
        rows[0].performClick()
        assertEquals(listOf(places[2], places[0]), tapped)
        assertSame(places[2], tapped[0])
    }
}
