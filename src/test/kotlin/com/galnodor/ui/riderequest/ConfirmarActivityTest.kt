/*
 * Robolectric tests of the ride request screen against the local Parse server. Each test resets
 * the server and stores a ready-to-request client with two services. It launches the screen
 * through launchRequest and drives it by clicks, dialogs, broadcasts and main-looper time. The
 * tests cover requesting and searching, driver acceptance, canceling and timeouts when the server
 * is down, recreation, vouchers, CPF capture, wallet changes, pending debt, toll notices and
 * promotions. Results are checked both in the saved Ride objects and in the application session.
 */
package com.galnodor.ui.riderequest

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.galnodor.MobAppsApplication
import com.galnodor.launchRequest
import com.galnodor.readyToRequest
import com.galnodor.requestRide
import com.galnodor.servicePage
import com.galnodor.storeService
import com.galnodor.storeUserCards
import com.galnodor.common.ParseKeys
import com.galnodor.data.RideStatus
import com.galnodor.data.db.models.Card
import com.galnodor.models.PaymentMethods
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.wallet.WalletActivity
import com.google.android.material.tabs.TabLayout
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseServer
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfirmarActivityTest {

    /**
     * A getter, so each use reads the current application instead of one captured when the test
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MobAppsApplication
    private lateinit var client: ParseObject
    private lateinit var car: ParseObject
    /**
     * Kept so tearDown can shut down whatever activity the test launched last.
     */
    private var controller: ActivityController<ConfirmarActivity>? = null

    @Before
    fun setUp() {
        ParseServer.reset()
        // readyToRequest gives the client whose id must appear on the saved ride.
        client = readyToRequest()
        // Two services are stored, so the pager shows two pages; only the first one, "Carro", is
        // kept to check the ride's service.
        car = storeService("Carro", "Conforto para até 4 pessoas", 5.0)
        storeService("Moto", "Mais rápido no trânsito", 3.0)
    }

    @After
    fun tearDown() {
        // Destroys the activity if the test has not done so already, so its timers and receivers
        // cannot run into the next test.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /**
     * Runs every main-looper task that is already due, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): ConfirmarActivity {
        controller = launchRequest()
        return controller!!.get()
    }

    /**
     * Reads every ride on the server; the tests call single(), which fails on zero or on more than
     * one ride.
     */
    private fun rides() = ParseQuery.getQuery<ParseObject>(ParseKeys.RIDE_CLASS).find()

    @Test
    fun requestsRideFromEstimateToSearching() {
        val a = launch()
        val pager = a.findViewById<ViewPager2>(R.id.pagerServices)
        assertEquals(2, pager.adapter!!.itemCount)
        val tabs = a.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(a.getString(R.string.confirma_pedido_tab_title_1), tabs.getTabAt(0)!!.text)
        // The price is read before the service is selected, and the button text must end with it
        // after the first tap.
        val price = servicePage(a, 0).findViewById<TextView>(R.id.request_service_price).text.toString()
        assertEquals("Carro", servicePage(a, 0).findViewById<TextView>(R.id.request_service_name).text.toString())

        servicePage(a, 0).performClick()
        val button = a.findViewById<Button>(R.id.btnContinue)
        button.performClick()
        assertTrue(button.text.toString().endsWith(price))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.continueLayout).visibility)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        button.performClick()
        idle()

        // Only one ride was saved, with the selected service, cash as the payment method and the
        // origin set up by readyToRequest.
        val ride = rides().single()
        assertEquals(RideStatus.SEARCHING, ride.getParseObject(ParseKeys.STATUS_KEY).objectId)
        assertEquals(client.objectId, ride.getParseObject(ParseKeys.CLIENT_KEY).objectId)
        assertEquals(car.objectId, ride.getParseObject(ParseKeys.SERVICE_KEY).objectId)
        assertEquals(PaymentMethods.CASH, ride.getParseObject(ParseKeys.PAYMENT_METHOD_KEY).objectId)
        assertEquals("Praça da Sé, 1", ride.getString(ParseKeys.ORIGIN_ADDRESS_KEY))
        // The session keeps the new ride's id, which is what a later launch reads to resume the
        // request.
        assertEquals(ride.objectId, app.session.raceId)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cancel_search).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.newRaceAnimation).visibility)
    }

    @Test
    fun driverAcceptanceOpensRideScreen() {
        val a = launch()
        requestRide(a)
        val ride = rides().single()
        val driver = ParseObject("Taxista").apply { put("nome", "João"); save() }
        // Writes through a pointer with no data, so only the status and the driver are changed on
        // the saved ride.
        ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, ride.objectId).apply {
            put(ParseKeys.STATUS_KEY, ParseObject.createWithoutData(ParseKeys.STATUS_CLASS, RideStatus.ACCEPTED))
            put(ParseKeys.DRIVER_KEY, driver)
            save()
        }

        // The screen learns of the acceptance only through this local broadcast, which is
        // delivered on the main looper, hence the idle.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("racingAccepted"))
        idle()

        val next = shadowOf(a).nextStartedActivity
        assertEquals(TrafficCorrida::class.java.name, next.component!!.className)
        // The ride screen gets the ride id under the "idCorrida" extra.
        assertEquals(ride.objectId, next.getStringExtra("idCorrida"))
        assertEquals(RideStatus.ACCEPTED, app.session.raceStatus)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancelDuringSearchSavesCanceledStatus() {
        val a = launch()
        requestRide(a)
        a.findViewById<View>(R.id.cancelar_button).performClick()
        // In this dialog the negative button confirms the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()

        // The cancel is saved both on the server and in the session.
        assertEquals(RideStatus.CANCELED_BY_PASSENGER, rides().single().getParseObject(ParseKeys.STATUS_KEY).objectId)
        assertEquals(RideStatus.CANCELED_BY_PASSENGER, app.session.raceStatus)
        assertEquals(a.getString(R.string.confirm_request_successful_cancel), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.cancel_search).visibility)
    }

    @Test
    fun cancelOrTimeoutTheServerDoesNotTakeKeepsSearching() {
        val a = launch()
        requestRide(a)
        // With the server down the cancel cannot be saved, so the error toast shows and the search
        // stays on screen.
        ParseServer.setReachable(false)
        a.findViewById<View>(R.id.cancelar_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(a.getString(R.string.confirm_request_cancel_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cancel_search).visibility)
        ParseServer.setReachable(true)

        // after 15 minutes the search ends: the ride is read, but its timeout is not saved
        val looper = shadowOf(Looper.getMainLooper())
        // Leaves the clock one second short of the 15 minutes; the loop then runs one task at a
        // time while the search panel is visible, at most 1000 times, so the timeout work starts
        // before the server goes down again.
        looper.idleFor(Duration.ofSeconds(899))
        val search = a.findViewById<View>(R.id.cancel_search)
        repeat(1000) { if (search.visibility == View.VISIBLE) looper.runOneTask() }
        ParseServer.setReachable(false)
        idle()
        // As the timeout could not be saved, the search stays on screen and both the session and
        // the server still say SEARCHING.
        assertEquals(View.VISIBLE, search.visibility)
        assertEquals(RideStatus.SEARCHING, app.session.raceStatus)
        ParseServer.setReachable(true)
        assertEquals(RideStatus.SEARCHING, rides().single().getParseObject(ParseKeys.STATUS_KEY).objectId)
    }

    @Test
    fun recreatedBeforeTheRequestKeepsItsServicesAndRequests() {
        launch()
        // recreate() builds a new activity instance, so get() is called again to reach it.
        controller!!.recreate()
        idle()
        val a = controller!!.get()
        assertEquals(2, a.findViewById<ViewPager2>(R.id.pagerServices).adapter!!.itemCount)
        requestRide(a)
        assertEquals("Praça da Sé, 1", rides().single().getString(ParseKeys.ORIGIN_ADDRESS_KEY))
    }

    @Test
    fun aVoucherKeepsItsPaymentMethodOnTheRide() {
        // Launches the request with a voucher code, so the ride must keep the voucher as its
        // payment method.
        controller = launchRequest("BEMVINDO")
        requestRide(controller!!.get())
        assertEquals(PaymentMethods.VOUCHER, rides().single().getParseObject(ParseKeys.PAYMENT_METHOD_KEY).objectId)
    }

    @Test
    fun cpfRequiredRefusesInvalidAndSavesValid() {
        // The settings are changed on the server and loaded into app.config, and the session is
        // marked as having no CPF, so the screen asks for one.
        val settings = ParseQuery.getQuery<ParseObject>(ParseKeys.SETTINGS_CLASS).get(ParseKeys.SETTINGS_ID)
        settings.put("cpfObrigatorio", true)
        settings.save()
        app.config.load(settings)
        app.session.setCpfSaved(false)
        val a = launch()

        fun enterCpf(cpf: String) {
            // Tapping continue again opens the CPF dialog, whose content view is the EditText
            // itself.
            a.findViewById<Button>(R.id.btnContinue).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(cpf)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        servicePage(a, 0).performClick()
        a.findViewById<Button>(R.id.btnContinue).performClick()
        enterCpf("123.456.789-00")
        // The refused CPF is neither saved on the client nor counted in the session.
        assertNull(ParseQuery.getQuery<ParseObject>(ParseKeys.CLIENT_CLASS).get(client.objectId).getString(ParseKeys.CPF_KEY))
        assertFalse(app.session.hasCpf())

        enterCpf("529.982.247-25")
        // The accepted CPF is saved as its 11 digits, without dots or dash.
        assertEquals("52998224725", ParseQuery.getQuery<ParseObject>(ParseKeys.CLIENT_CLASS).get(client.objectId).getString(ParseKeys.CPF_KEY))
        assertTrue(app.session.hasCpf())
        // Entering the CPF does not request a ride by itself.
        assertTrue(rides().isEmpty())
    }

    @Test
    fun paymentMethodChangedInWalletUpdatesLabelAndIcon() {
        val a = launch()
        a.findViewById<View>(R.id.linearMethodPay).performClick()
        val walletIntent = shadowOf(a).nextStartedActivity
        assertEquals(WalletActivity::class.java.name, walletIntent.component!!.className)

        val wallet = Robolectric.buildActivity(WalletActivity::class.java, walletIntent).setup().get()
        val methods = wallet.findViewById<android.view.ViewGroup>(R.id.request_wallet_methods)
        // The PIX row is found by its visible label, resolved through the same resource as the
        // wallet.
        val pixLabel = wallet.getString(PaymentMethods.Labels.labelFor(PaymentMethods.PIX))
        (0 until methods.childCount).map { methods.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.request_wallet_row_label).text == pixLabel }.performClick()
        assertTrue(wallet.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).resultCode)
        assertEquals(PaymentMethods.PIX, app.session.paymentMethodId)

        // The result is delivered between pause and resume, as the platform does, and the screen
        // updates the label and the icon from it.
        controller!!.pause()
        shadowOf(a).receiveResult(walletIntent, Activity.RESULT_OK, shadowOf(wallet).resultIntent)
        controller!!.resume()
        idle()
        assertEquals(a.getString(R.string.traffic_race_method_payment, pixLabel), a.findViewById<TextView>(R.id.methPayment).text.toString())
        // createdFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.icon_pix, shadowOf(a.findViewById<ImageView>(R.id.iconPayment).drawable).createdFromResId)
    }

    @Test
    fun pendingDebtIsPaidWithASavedCardThenRideIsRequested() {
        // A pending amount on the client makes the screen show the debt dialog at launch.
        client.put("valorPendente", 12.5)
        client.save()
        // Two saved cards, the second one default; the debit panel must show that one.
        storeUserCards(Card().apply { id = 1; fourLastDigits = "1111" }, Card().apply { id = 2; fourLastDigits = "4444"; isDefault = true })
        // The session is reloaded so it holds the cards and the pending amount before the screen
        // starts.
        app.loadUserSession()
        app.session.setPaymentMethodId(PaymentMethods.CREDIT_CARD)
        val a = launch()
        val pending = ShadowAlertDialog.getLatestAlertDialog()
        // The amount appears in the message as "12.5".
        assertEquals(a.getString(R.string.activity_confirm_pending_subtitle, "12.5"), shadowOf(pending).message.toString())
        pending.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        requestRide(a)
        // The server refuses the ride while the debt is open (666): the debit panel shows the default card.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_debit).visibility)
        assertEquals("4444", a.findViewById<TextView>(R.id.labelCardFinalNumber).text.toString())
        a.findViewById<View>(R.id.continuar_pagamento).performClick()
        idle()

        // Paying clears the pending amount on the server, hides the panel and lets the ride be
        // saved with the card.
        assertEquals(0, ParseQuery.getQuery<ParseObject>(ParseKeys.CLIENT_CLASS).get(client.objectId).getInt("valorPendente"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_debit).visibility)
        assertEquals(PaymentMethods.CREDIT_CARD, rides().single().getParseObject(ParseKeys.PAYMENT_METHOD_KEY).objectId)
    }

    @Test
    fun tollNoticeOnlyForARoutePastATollPoint() {
        // on the route's line, but 2.7 km past its end
        ParseObject("Pedagio").apply { put("local", ParseGeoPoint(-23.5723, -46.6785)); save() }
        launch()
        assertFalse(ShadowToast.showedToast(app.getString(R.string.request_toll_notice)))
        // The first instance is destroyed by hand, since the next launch replaces the controller
        // that tearDown would close.
        controller!!.pause().stop().destroy()

        ParseObject("Pedagio").apply { put("local", ParseGeoPoint(-23.5570, -46.6440)); save() }
        val a = launch()
        // A toll point next to the route shows the notice, and the saved ride records the toll
        // under otherInfos.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.request_toll_notice)))
        requestRide(a)
        assertTrue(rides().single().getJSONObject("otherInfos").getBoolean("hasToll"))
    }

    @Test
    fun clientsActivePromotionIsShownAndSavedOnTheRide() {
        // Of three promotions, only the last one is both active and for this client, so it alone
        // must end up on the ride.
        ParseObject(ParseKeys.PROMOTION_CLASS).apply { put("ativo", false); put("cliente", client); save() }
        ParseObject(ParseKeys.PROMOTION_CLASS).apply {
            put("ativo", true); put("cliente", ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, "outroCliente")); save()
        }
        val promotion = ParseObject(ParseKeys.PROMOTION_CLASS).apply { put("ativo", true); put("cliente", client); save() }
        val a = launch()
        assertTrue(ShadowToast.showedToast(app.getString(R.string.request_promotion_applied)))
        // the promotion kept in the session applies on the next resume
        controller!!.pause().resume()
        requestRide(a)
        assertEquals(promotion.objectId, rides().single().getParseObject(ParseKeys.PROMOTION_KEY).objectId)
    }
}
