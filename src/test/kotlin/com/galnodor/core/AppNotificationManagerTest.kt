/*
 * Tests ride status notifications and the ride foreground service against a Parse store that is
 * reset before each test. setUp saves a driver and a ride, points the session at that ride with
 * status ACCEPTED, and marks the app as in the background with the ride screen closed; the
 * notifications are expected under these conditions. Notifications are posted from coroutines that
 * load the ride, so awaitNotification polls for them by id. The service test reads the foreground
 * notification from the shadow service and checks that stop() stops it.
 */
package com.galnodor.core

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.galnodor.MobAppsApplication
import com.galnodor.common.ParseKeys
import com.galnodor.data.RideStatus
import com.galnodor.passageiro.debug.R
import com.galnodor.services.ForegroundService
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.parse.ParseObject
import com.parse.ParseServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppNotificationManagerTest {

    private lateinit var app: MobAppsApplication
    private lateinit var rideId: String
    /**
     * These are getters because app is a lateinit set in setUp; a plain initialiser would run
     * before setUp and fail.
     */
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    @Before
    fun setUp() {
        ParseServer.reset()
        app = RuntimeEnvironment.getApplication() as MobAppsApplication
        val driver = ParseObject("Taxista").apply {
            put("nome", "João Silva"); put("placa", "ABC1D23"); put("modeloMoto", "CG 160"); save()
        }
        rideId = ParseObject("Corrida").apply { put(ParseKeys.DRIVER, driver); save() }.objectId
        app.session.rideId = rideId
        app.session.rideStatus = RideStatus.ACCEPTED
        // The main test expects notifications to be posted while the app is not in the foreground
        // and the ride screen is not open.
        MobAppsApplication.isForeground = false
        TrafficCorrida.isRaceScreenOpen = false
    }

    /** The notifications are posted from coroutines that read the ride off the main thread. */
    private fun awaitNotification(id: Int): Notification {
        // Polls up to 100 times with 20 ms sleeps, about 2 seconds, idling the main looper so that
        // posts from the coroutines can run.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.getNotification(id)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("notification $id not posted")
    }

    @Test
    fun inTheBackgroundStatusesOfTheSessionRidePostNotifications() {
        AppNotificationManager.updateRideStatus(app, RideStatus.DRIVER_ARRIVED, rideId)
        // Id 244 is the driver-on-site notification; its text is expected to include the ride
        // driver's plate, read from the stored driver.
        val onSite = awaitNotification(244)
        assertEquals(app.getString(R.string.handler_notification_driver_on_site),
            onSite.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(onSite.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("ABC1D23"))
        assertEquals(RideStatus.DRIVER_ARRIVED, app.session.rideStatus)

        // a repeat and another ride's status are dropped
        manager.cancelAll()
        // A status equal to the session's current one, and a status for a ride that is not the
        // session's, must both be ignored.
        AppNotificationManager.updateRideStatus(app, RideStatus.DRIVER_ARRIVED, rideId)
        AppNotificationManager.updateRideStatus(app, RideStatus.FINISHED, "outraCorrida")
        // Nothing should be posted and the absence of a post cannot be awaited, so this waits a
        // fixed 10 rounds of idle plus 20 ms before checking.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(RideStatus.DRIVER_ARRIVED, app.session.rideStatus)

        // from Android 10 the finish is a full-screen notification
        AppNotificationManager.updateRideStatus(app, RideStatus.FINISHED, rideId)
        // Id 342 is the ride-finished notification, expected to carry a full-screen intent.
        val finished = awaitNotification(342)
        assertNotNull(finished.fullScreenIntent)
        assertEquals(app.getString(R.string.handler_notification_action_ride_finish_title),
            finished.extras.getString(Notification.EXTRA_TITLE))

        // the next ride, with another driver, names its own driver
        val maria = ParseObject("Taxista").apply { put("nome", "Maria"); put("placa", "XYZ9K87"); save() }
        val second = ParseObject("Corrida").apply { put(ParseKeys.DRIVER, maria); save() }.objectId
        app.session.rideId = second
        app.session.rideStatus = RideStatus.ACCEPTED
        manager.cancelAll()
        // The plate of the new driver, Maria, is expected in the text, so the driver is looked up
        // again for each ride and not reused from the previous one.
        AppNotificationManager.updateRideStatus(app, RideStatus.DRIVER_ARRIVED, second)
        assertTrue(awaitNotification(244).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("XYZ9K87"))
    }

    @Test
    fun rideServiceRunsInTheForegroundWithTheRideNotification() {
        // The service is created and sent one start command (flags 0, start id 1), after which it
        // should be in the foreground with the ride notification.
        val service = Robolectric.buildService(ForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_ride_in_progress_title),
            notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(TrafficCorrida::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        ForegroundService.stop(app)
        // stop() is expected to issue a stopService for ForegroundService, which the shadow
        // application records.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
