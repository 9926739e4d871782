/*
 * These tests cover the two notification screens. NotificationActivity is built with createIntent
 * from a title, a text, a link and a coupon. NotificationsActivity lists the rows stored in the
 * Room notifications table. The alert shows the link or coupon button for whichever value is
 * given: the link opens an ACTION_VIEW intent, the coupon opens CouponsActivity with the last
 * known location, and back without onBack opens SplashActivity. The table is emptied before each
 * test because the database is reached through the shared application context.
 */
package com.galnodor.ui.notification

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Notifications
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access asks getRoomDatabase again and takes the DAO from the
     * database it returns.
     */
    private val dao get() = AppRoomDatabase.getRoomDatabase(context).notificationsDao()

    @Before
    fun setUp() = dao.deleteAll()

    /**
     * Builds and sets up the alert with a fixed title and text. A link or coupon left empty counts
     * as absent, as the link test shows with the coupon button gone.
     */
    private fun alert(link: String = "", coupon: String = "") = Robolectric.buildActivity(
        NotificationActivity::class.java,
        NotificationActivity.createIntent(context, "Promoção", "Viaje com desconto", link = link, coupon = coupon)
    ).setup().get()

    @Test
    fun alertWithLinkShowsAndOpensIt() {
        val activity = alert(link = "https://exemplo.com.br/promo")
        assertEquals("Promoção", activity.findViewById<TextView>(R.id.titleAlert).text.toString())
        assertEquals("Viaje com desconto", activity.findViewById<TextView>(R.id.textAlert).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btLink).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btCoupon).visibility)
        activity.findViewById<View>(R.id.btLink).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://exemplo.com.br/promo"), opened.data)
    }

    @Test
    fun alertWithCouponOpensCouponsWithTheKnownLocation() {
        // The device's last known fix, readable with the location permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once the location permission is granted, the shadow LocationManager returns this fix as
        // the GPS provider's last known location.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.56; longitude = -46.65; time = 1 }
        )
        val activity = alert(coupon = "BEMVINDO")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btCoupon).visibility)
        activity.findViewById<View>(R.id.btCoupon).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CouponsActivity::class.java.name, opened.component!!.className)
        // The coupons screen receives the fix as the lat and lng double extras.
        assertEquals(-23.56, opened.getDoubleExtra("lat", 0.0), 1e-9)
        assertEquals(-46.65, opened.getDoubleExtra("lng", 0.0), 1e-9)
    }

    @Test
    fun backWithoutOnBackOpensSplash() {
        val activity = alert()
        activity.findViewById<View>(R.id.btBack).performClick()
        // With no onBack flag in the intent, the back button opens the splash screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun listShowsStoredRowsClearEmptiesItAndATapOpensTheAlert() {
        // Notifications takes five strings, and the fourth becomes the alert's link, as the link
        // extra read later shows.
        dao.insert(Notifications("Primeira", "Mensagem 1", "", "", ""))
        dao.insert(Notifications("Segunda", "Mensagem 2", "", "https://exemplo.com.br", ""))
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.notificationsList)
        // The main looper is drained so the rows loaded from Room reach the adapter before they
        // are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, list.adapter!!.itemCount)
        // Position 0 shows Segunda, the later insert, so the list puts the newest row first.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Segunda", first.findViewById<TextView>(R.id.notificationTitle).text.toString())

        first.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, opened.component!!.className)
        assertEquals("Segunda", opened.getStringExtra("title"))
        assertEquals("https://exemplo.com.br", opened.getStringExtra("link"))
        // onBack is true when the alert is opened from the list, unlike an alert built straight
        // from createIntent.
        assertTrue(opened.getBooleanExtra("onBack", false))

        // Clear deletes the stored rows, empties the adapter and flips to the empty view. A second
        // click on the empty list keeps that view.
        activity.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(dao.getAll().isEmpty())
        assertEquals(R.id.noDriversAlert, activity.findViewById<ViewFlipper>(R.id.viewFlipper).currentView.id)
        activity.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(R.id.noDriversAlert, activity.findViewById<ViewFlipper>(R.id.viewFlipper).currentView.id)
    }

    @Test
    fun noStoredRowShowsTheEmptyMessage() {
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        assertEquals(R.id.noDriversAlert, activity.findViewById<ViewFlipper>(R.id.viewFlipper).currentView.id)
    }
}
