/*
 * Tests the push side of AppNotificationManager: channel creation, push notifications with and
 * without a link and an image, chat message notifications, and the local broadcasts for new
 * notifications and version updates. Posted notifications are read back through the shadow
 * NotificationManager under id 320, which push and chat notifications both use. received()
 * registers a LocalBroadcastManager receiver around a block, idles the main looper so queued
 * broadcasts are delivered, and then unregisters it.
 */
package com.galnodor.core

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.galnodor.MobAppsApplication
import com.galnodor.common.ParseKeys
import com.galnodor.models.Driver
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.chat.ChatActivity
import com.galnodor.ui.notification.NotificationActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AppNotificationManagerPushTest {
    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    /**
     * The shadow of this manager records posted notifications and created channels.
     */
    private val manager = app.getSystemService(NotificationManager::class.java)

    private fun posted(id: Int): Notification = shadowOf(manager).getNotification(id)

    /** Local broadcasts of [action] received while [block] runs. */
    private fun received(action: String, block: () -> Unit): List<Intent> {
        val got = ArrayList<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got.add(intent) }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(action))
        block()
        // LocalBroadcastManager delivers through a main-thread handler, so without this idle the
        // list would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        return got
    }

    @Test
    fun channelsAreCreated() {
        // Each channel id is a prefix followed by the package name. The channels are deleted
        // first, so the checks below see what createNotificationChannels made and not what app
        // startup left behind.
        listOf("MOBAPPS_", "RIDE_CHANNEL_ID", "CHAT_CHANNEL_ID", "DETAILS_CHANNEL_ID")
            .forEach { manager.deleteNotificationChannel(it + "com.galnodor.passageiro.debug") }
        AppNotificationManager.createNotificationChannels(app)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
            manager.getNotificationChannel("MOBAPPS_com.galnodor.passageiro.debug").importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            manager.getNotificationChannel("RIDE_CHANNEL_IDcom.galnodor.passageiro.debug").importance)
        assertNotNull(manager.getNotificationChannel("CHAT_CHANNEL_IDcom.galnodor.passageiro.debug"))
        assertNotNull(manager.getNotificationChannel("DETAILS_CHANNEL_IDcom.galnodor.passageiro.debug"))
    }

    @Test
    fun pushWithLinkAndImagePostsPictureAndOpenLinkAction() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = MockWebServer()
        // The mock server serves one 8 by 8 PNG as the push image.
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)))
        server.start()
        try {
            val open = NotificationActivity.createIntent(app, "Promoção", "Viaje com desconto")
            AppNotificationManager.showPushNotification(app, "Promoção", "Viaje com desconto",
                server.url("/promo.png").toString(), "https://exemplo.com.br/promo", open)
            // takeRequest waits for the image download and checks its path. The notification is
            // read afterwards without any idling, so the download and the posting are expected to
            // have finished when showPushNotification returns. The finally block shuts the server
            // down even if an assertion fails.
            assertEquals("/promo.png", server.takeRequest().path)
        } finally {
            server.shutdown()
        }
        val n = posted(320)
        assertEquals("Promoção", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Viaje com desconto", n.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(n.getLargeIcon())
        // With an image, the notification carries a large icon and uses the BigPictureStyle
        // template.
        assertEquals("android.app.Notification\$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(app.getString(R.string.alert_push_open_link), n.actions.single().title)
        // The single action's PendingIntent carries the link as its data, while tapping the
        // notification opens NotificationActivity.
        assertEquals("https://exemplo.com.br/promo", shadowOf(n.actions.single().actionIntent).savedIntent.dataString)
        assertEquals(NotificationActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun pushWithoutLinkHasNoAction() {
        // With neither an image nor a link, no action is added, so actions stays null.
        AppNotificationManager.showPushNotification(app, "Aviso", "Texto", intent = Intent(app, NotificationActivity::class.java))
        assertNull(posted(320).actions)
    }

    @Test
    fun newMessageOpensTheChatOfTheKnownDriver() {
        // ChatModels.driver is shared global state. With no driver the notification has no content
        // intent, and the test resets it to null at the end so other tests start clean.
        ChatModels.driver = null
        AppNotificationManager.showNewMessageNotification(app, "Estou chegando")
        assertNull(posted(320).contentIntent)

        ChatModels.driver = Driver().apply { objectId = "motorista1" }
        AppNotificationManager.showNewMessageNotification(app, "Estou chegando")
        val n = posted(320)
        assertEquals("Estou chegando", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ChatActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        ChatModels.driver = null
    }

    @Test
    fun newNotificationIsBroadcastWithItsFields() {
        val got = received("NEW_NOTIFICATION") {
            // The four values travel as the extras firebaseTitle, firebaseMessage, firebaseCoupon
            // and firebaseImage of a NEW_NOTIFICATION broadcast.
            AppNotificationManager.broadcastNewNotification(app, "Título", "Mensagem", "CUPOM10", "https://exemplo.com.br/i.png")
        }
        val intent = got.single()
        assertEquals("Título", intent.getStringExtra("firebaseTitle"))
        assertEquals("Mensagem", intent.getStringExtra("firebaseMessage"))
        assertEquals("CUPOM10", intent.getStringExtra("firebaseCoupon"))
        assertEquals("https://exemplo.com.br/i.png", intent.getStringExtra("firebaseImage"))
    }

    @Test
    fun versionInfoIsStoredAndAlertedOnlyForAVersionCode() {
        // A null version code sends no update alert and stores nothing; a code of "120" stores the
        // code and the intensity and sends exactly one alert.
        assertTrue(received(ParseKeys.ACTION_UPDATE_ALERT) { AppNotificationManager.storeVersionInfo(app, "alta", null) }.isEmpty())
        assertNull(app.session.versionCode)

        val got = received(ParseKeys.ACTION_UPDATE_ALERT) { AppNotificationManager.storeVersionInfo(app, "alta", "120") }
        assertEquals(1, got.size)
        assertEquals("120", app.session.versionCode)
        assertEquals("alta", app.session.intensity)
    }
}
