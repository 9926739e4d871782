/*
 * These Robolectric tests drive TrafficCorrida, the screen for a ride in progress, against the
 * reset ParseServer backend and the application's session. setUp saves a driver, a chat, a
 * category and an accepted Corrida, and marks that ride in app.session; launch then opens the
 * screen with the ride's id. A status change is made by saving the row's status pointer and then
 * calling AppNotificationManager.updateRideStatus. The main looper is then drained so dialogs,
 * toasts and started activities can be checked. The tests cover arrival, boarding, finish and
 * rating, driver and passenger cancels, a cancel that fails, recreation, and rides requested
 * through ConfirmarActivity, whose category picks the texts shown.
 */
package com.galnodor.ui.ride

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.galnodor.MobAppsApplication
import com.galnodor.common.ParseKeys
import com.galnodor.data.category.Category
import com.galnodor.launchRequest
import com.galnodor.readyToRequest
import com.galnodor.requestRide
import com.galnodor.storeService
import com.galnodor.core.AppNotificationManager
import com.galnodor.data.RideStatus
import com.galnodor.passageiro.debug.R
import com.galnodor.services.ForegroundService
import com.galnodor.ui.chat.ChatActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.ride.rating.RatingActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.ridecancel.CancelRideActivity
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseServer
import com.parse.ParseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrafficCorridaTest {

    /**
     * All four are set in setUp. ride is replaced by requestedAndAccepted with the row that
     * request created.
     */
    private lateinit var app: MobAppsApplication
    private lateinit var ride: ParseObject
    private lateinit var chat: ParseObject
    private lateinit var driver: ParseObject

    /**
     * Runs everything queued on the main looper, where dialog buttons, broadcasts and saved-status
     * callbacks are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        ParseServer.reset()
        // The cast needs the test application to be MobAppsApplication, which holds the session
        // and config that the tests change.
        app = RuntimeEnvironment.getApplication() as MobAppsApplication
        val category = ParseObject("Categoria").apply { put("chave", "moto"); save() }
        driver = ParseObject("Taxista").apply {
            put("nome", "João Silva"); put("celular", "11988887777"); put("placa", "ABC1D23")
            put("modeloMoto", "CG 160"); put("cor_carro", "Vermelha"); put("numero_alvara", "7788")
            // averageDriver 4.8666 is shown with two decimals on the ride screen.
            put("avaliacao", mapOf("averageDriver" to 4.8666)); put("localizacao", ParseGeoPoint(-23.55, -46.63))
            save()
        }
        chat = ParseObject("Chat").apply { save() }
        ride = ParseObject("Corrida").apply {
            // status is a pointer to a Status row whose object id is the RideStatus value. The
            // assertions therefore compare getParseObject("status").objectId.
            put("status", ParseObject.createWithoutData("Status", RideStatus.ACCEPTED))
            put(ParseKeys.DRIVER, driver); put(ParseKeys.CATEGORY, category); put(ParseKeys.CHAT, chat)
            put(ParseKeys.PAYMENT_METHOD, ParseObject.createWithoutData("MetodoPagamento", "KKmNHsKvow"))
            put("origemGeoPoint", ParseGeoPoint(-23.56, -46.64))
            save()
        }
        // This puts the session in the state of an accepted ride the passenger is riding, so the
        // screen finds the same ride id in both the intent and the session.
        app.session.apply { rideId = ride.objectId; rideStatus = RideStatus.ACCEPTED; riding = true }
    }

    @After
    fun tearDown() {
        // These flags are static, so they are reset after every test.
        TrafficCorrida.isRaceScreenOpen = false
        MobAppsApplication.isForeground = false
    }

    private fun launch(): ActivityController<TrafficCorrida> {
        // The screen receives the ride id as the idCorrida extra.
        val intent = Intent(app, TrafficCorrida::class.java).putExtra("idCorrida", ride.objectId)
        return Robolectric.buildActivity(TrafficCorrida::class.java, intent).setup().also { idle() }
    }

    private fun text(a: TrafficCorrida, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun setServerStatus(status: String) {
        // Saving through a pointer without data sends only the status change, so the row's other
        // fields stay as they were.
        ParseObject.createWithoutData("Corrida", ride.objectId).apply {
            put("status", ParseObject.createWithoutData("Status", status)); save()
        }
    }

    /**
     * The row is saved before the notification is sent, so anything that reads the row in response
     * sees the new status.
     */
    private fun status(status: String) {
        setServerStatus(status)
        AppNotificationManager.updateRideStatus(app, status, ride.objectId)
        idle()
    }

    /** A ride of a [categoryKey] service requested through ConfirmarActivity, accepted by the driver: its ride screen. */
    private fun requestedAndAccepted(categoryKey: String): TrafficCorrida {
        // When no user is signed in, the setUp ride is cleared from the session and readyToRequest
        // prepares a passenger. A second call in the same test skips this block.
        if (ParseUser.getCurrentUser() == null) {
            app.session.clearRide() // the setUp ride
            readyToRequest()
        }
        // Every stored service is made inactive, so only the service saved on the next line, with
        // the given category, stays active.
        ParseQuery.getQuery<ParseObject>(ParseKeys.SERVICE_CLASS).find().forEach { it.put("ativo", false); it.save() }
        storeService("Serviço", "Até você", 5.0, ParseObject("Categoria").apply { put("chave", categoryKey); save() })
        val request = launchRequest().get()
        requestRide(request)
        // The newest Corrida is the one just requested. It gets the driver and the accepted
        // status, the racingAccepted broadcast reaches the request screen, and the ride screen is
        // built from the intent that screen started.
        ride = ParseQuery.getQuery<ParseObject>(ParseKeys.RIDE_CLASS).orderByDescending("createdAt").first
        ride.put(ParseKeys.DRIVER, driver)
        ride.save()
        setServerStatus(RideStatus.ACCEPTED)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("racingAccepted"))
        idle()
        return Robolectric.buildActivity(TrafficCorrida::class.java, shadowOf(request).nextStartedActivity).setup().also { idle() }.get()
    }

    /**
     * Picks one category's entry from a string array resource; the index defaults to the
     * motorcycle entry.
     */
    private fun categoryText(array: Int, index: Int = Category.INDEX_MOTORCYCLE) = app.resources.getStringArray(array)[index]

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Dialog buttons call their listeners through the main looper. */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun showsTheRideAndItsDriverAndOpensTheChat() {
        val a = launch().get()
        // Only the first name of "João Silva" is shown.
        assertEquals("João", text(a, R.id.nomeTaxista))
        // The model line is the plate in brackets, then the model, a dash and the colour.
        assertEquals("[ABC1D23] CG 160 - Vermelha", text(a, R.id.modeloMoto))
        // %.2f follows the default locale, so the expected text is formatted the same way instead
        // of being written out.
        assertEquals(String.format("%.2f", 4.8666), text(a, R.id.avaliacaoTaxista))
        assertEquals(a.getString(R.string.traffic_race_number, "7788"), text(a, R.id.numeroPermissao))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.methodPayment).visibility)
        assertEquals(chat.objectId, app.session.chatId)
        // Opening the ride screen stores the ride's chat id in the session and starts
        // ForegroundService.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        a.findViewById<View>(R.id.btEnviarMsg).performClick()
        val chatIntent = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chatIntent.component!!.className)

        // the chat screen: the ride chat's messages, then a typed message sent to the chat row
        ParseObject("Mensagem").apply {
            // This driver message is saved before the chat screen is built, so it is the one row
            // the list loads.
            put("chat", chat); put("texto", "Estou chegando"); put("remetente", "motorista"); save()
        }
        val c = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
        idle()
        assertEquals("João", c.findViewById<TextView>(R.id.chatDriverName).text.toString())
        val list = c.findViewById<RecyclerView>(R.id.chatMessages)
        assertEquals(1, list.adapter!!.itemCount)
        c.findViewById<EditText>(R.id.chatInput).setText("Estou no portão")
        c.findViewById<View>(R.id.chatSend).performClick()
        idle()
        // Sending adds the message to the list, clears the input and saves a Mensagem from
        // passageiro that points at the ride's chat.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("", c.findViewById<EditText>(R.id.chatInput).text.toString())
        val sent = ParseQuery.getQuery<ParseObject>("Mensagem").whereEqualTo("remetente", "passageiro").find()
        assertEquals(listOf("Estou no portão"), sent.map { it.getString("texto") })
        assertEquals(chat.objectId, sent[0].getParseObject("chat").objectId)
    }

    @Test
    fun driverArrivedThenAboardThenFinished() {
        val a = launch().get()
        status(RideStatus.DRIVER_ARRIVED)
        // Arrival opens a dialog with the arrived title, and its neutral button dismisses it.
        assertEquals(a.getString(R.string.traffic_race_arrived), shadowOf(latestDialog()).title)
        assertTrue(latestDialog().isShowing)
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL)

        status(RideStatus.ON_COURSE)
        // ON_COURSE marks the passenger as boarded and hides the status layout and the chat
        // button.
        assertTrue(a.passengerBoarded)
        assertEquals(View.GONE, a.findViewById<View>(R.id.status_layout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btEnviarMsg).visibility)

        // once aboard, the passenger's cancel is refused: the row keeps its status, no cancel screen
        a.findViewById<View>(R.id.cancelar_button).performClick()
        // The first confirmation leads to the second question, so the refusal happens only after
        // the second confirmation.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.traffic_race_cancel_question_two), shadowOf(latestDialog()).title)
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        idle()
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
        val row = ParseQuery.getQuery<ParseObject>("Corrida").get(ride.objectId)
        assertEquals(RideStatus.ON_COURSE, row.getParseObject("status").objectId)

        // FINISHED opens RatingActivity with the ride id and finishes the ride screen.
        status(RideStatus.FINISHED)
        val rating = shadowOf(a).nextStartedActivity
        assertEquals(RatingActivity::class.java.name, rating.component!!.className)
        assertEquals(ride.objectId, rating.getStringExtra("idCorrida"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun canceledByDriverGoesBackToRequestOrHome() {
        val first = launch()
        var a = first.get()
        // Here the row has no request data, so the neutral button of the driver-cancel dialog
        // opens MainActivity.
        status(RideStatus.CANCELED_BY_DRIVER)
        assertEquals(a.getString(R.string.traffic_race_race_canceled), shadowOf(latestDialog()).title)
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // a ride that still holds its request data is requested again
        ParseObject.createWithoutData("Corrida", ride.objectId).apply {
            // With REQUEST_DATA on the row, the same driver cancel instead opens
            // ConfirmarActivity, with the ride passed as the Parcelable race extra.
            put(ParseKeys.REQUEST_DATA, "dados"); put("status", ParseObject.createWithoutData("Status", RideStatus.ACCEPTED)); save()
        }
        // The session status is set back to accepted and the first screen is destroyed, so the new
        // launch starts as a fresh accepted ride.
        app.session.rideStatus = RideStatus.ACCEPTED
        first.destroy()
        a = launch().get()
        status(RideStatus.CANCELED_BY_DRIVER)
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ConfirmarActivity::class.java.name, next.component!!.className)
        assertEquals(ride.objectId, next.getParcelableExtra<ParseObject>("race")!!.objectId)
    }

    @Test
    fun passengerCancelAsksTwiceShowsTheFeeAndSavesTheStatus() {
        // With the fee enabled, the second question must show 5.0 with two decimals and the 3
        // minutes.
        app.config.cancelFeeEnabled = true
        app.config.cancelFeeValue = 5.0
        app.config.cancelFeeMinutes = 3
        val a = launch().get()
        a.findViewById<View>(R.id.cancelar_button).performClick()
        assertEquals(a.getString(R.string.traffic_race_cancel_question), shadowOf(latestDialog()).title)
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)

        val fee = latestDialog()
        assertEquals(a.getString(R.string.traffic_race_cancel_question_two), shadowOf(fee).title)
        assertTrue(shadowOf(fee).message.toString().contains(String.format("%.2f", 5.0)))
        assertTrue(shadowOf(fee).message.toString().contains("3"))
        press(fee, AlertDialog.BUTTON_POSITIVE)
        idle()

        val row = ParseQuery.getQuery<ParseObject>("Corrida").get(ride.objectId)
        // The second confirmation saves CANCELED_BY_PASSENGER and opens CancelRideActivity with
        // the rideId extra.
        assertEquals(RideStatus.CANCELED_BY_PASSENGER, row.getParseObject("status").objectId)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CancelRideActivity::class.java.name, next.component!!.className)
        assertEquals(ride.objectId, next.getStringExtra("rideId"))

        // the cancel screen drops the ride from the session, so it is not restored again
        Robolectric.buildActivity(CancelRideActivity::class.java, next).setup()
        assertFalse(app.session.hasRideInProgress())
    }

    @Test
    fun aCancelThatCannotReachTheServerKeepsTheRide() {
        val a = launch().get()
        a.findViewById<View>(R.id.cancelar_button).performClick()
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        // The backend goes unreachable between the two confirmations, so saving the status fails.
        // The toast appears, nothing is started, the screen stays open, and the row is still
        // accepted once the backend is reachable again.
        ParseServer.setReachable(false)
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.traffic_race_connection_problem), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
        ParseServer.setReachable(true)
        assertEquals(RideStatus.ACCEPTED, ParseQuery.getQuery<ParseObject>("Corrida").get(ride.objectId).getParseObject("status").objectId)
    }

    @Test
    fun aDriverTheServerCannotGiveIsAskedForOnce() {
        // The driver pointer names an id that has no Taxista row.
        ride.put(ParseKeys.DRIVER, ParseObject.createWithoutData("Taxista", "semCadastro"))
        ride.save()
        // a screen that kept asking would be answered once this row exists, and show no problem
        val later = Thread {
            try {
                Thread.sleep(5000)
                ParseObject("Taxista").apply { objectId = "semCadastro"; put("nome", "Rui"); save() }
            } catch (_: InterruptedException) {
            }
        }
        // The thread starts before launch and is interrupted as soon as setup returns. The row is
        // therefore created only if launch takes more than five seconds.
        later.start()
        val a = launch().get()
        later.interrupt()
        assertEquals(a.getString(R.string.traffic_race_connection_problem), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ratingShowsTheDriverAndSavesTheStars() {
        val intent = Intent(app, RatingActivity::class.java).putExtra("idCorrida", ride.objectId)
        // The rating screen shows the driver's full name. Send saves an Avaliacao whose nota is
        // the chosen stars, links it through the ride's avaliacao pointer and opens MainActivity.
        val r = Robolectric.buildActivity(RatingActivity::class.java, intent).setup().get()
        idle()
        assertEquals("João Silva", r.findViewById<TextView>(R.id.ratingDriverName).text.toString())
        r.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        r.findViewById<View>(R.id.ratingSend).performClick()
        idle()
        val row = ParseQuery.getQuery<ParseObject>("Corrida").get(ride.objectId)
        val rating = ParseQuery.getQuery<ParseObject>("Avaliacao").get(row.getParseObject("avaliacao").objectId)
        assertEquals(4, rating.getInt("nota"))
        assertEquals(MainActivity::class.java.name, shadowOf(r).nextStartedActivity.component!!.className)
    }

    @Test
    fun recreationKeepsTheDriverInfo() {
        val controller = launch()
        // recreate destroys the activity and builds a new one, and the driver views must be filled
        // again.
        controller.recreate()
        idle()
        val a = controller.get()
        assertEquals("João", text(a, R.id.nomeTaxista))
        assertEquals("[ABC1D23] CG 160 - Vermelha", text(a, R.id.modeloMoto))
        assertEquals(a.getString(R.string.traffic_race_number, "7788"), text(a, R.id.numeroPermissao))
    }

    @Test
    fun rideRequestedInTheAppShowsItsCategoryTexts() {
        // The motorcycle category chosen at request time selects the motorcycle entry of the multi
        // arrays for both the refusal and the arrival messages.
        val a = requestedAndAccepted(Category.KEY_MOTORCYCLE)
        a.findViewById<View>(R.id.cancelar_button).performClick()
        assertEquals(categoryText(R.array.traffic_race_cancel_refuse_multi), shadowOf(latestDialog()).message.toString())
        // The negative button closes the cancel question, and the ride stays on for the arrival
        // step.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        status(RideStatus.DRIVER_ARRIVED)
        assertEquals(categoryText(R.array.traffic_race_driver_arrived_multi), shadowOf(latestDialog()).message.toString())
    }

    @Test
    fun aFinishedAndRatedRideLeavesTheSessionSoTheNextShowsItsOwnCategory() {
        // The first ride is finished and rated before a car ride is requested. The second screen
        // must show the car text, so the session no longer holds the first ride's category.
        val first = requestedAndAccepted(Category.KEY_MOTORCYCLE)
        assertEquals(categoryText(R.array.traffic_race_driver_on_the_way_multi), text(first, R.id.status_race))
        status(RideStatus.FINISHED)
        val rating = Robolectric.buildActivity(RatingActivity::class.java, shadowOf(first).nextStartedActivity).setup().also { idle() }.get()
        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        rating.findViewById<View>(R.id.ratingSend).performClick()
        idle()

        val next = requestedAndAccepted(Category.KEY_CAR)
        assertEquals(categoryText(R.array.traffic_race_driver_on_the_way_multi, Category.INDEX_CAR), text(next, R.id.status_race))
    }
}
