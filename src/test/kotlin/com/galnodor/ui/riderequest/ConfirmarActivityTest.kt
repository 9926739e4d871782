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
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnodor.MobAppsApplication
import com.galnodor.common.ParseKeys
import com.galnodor.data.QuestionTypes
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.models.PaymentMethods
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.wallet.WalletActivity
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfirmarActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as MobAppsApplication
    private lateinit var client: ParseObject
    private lateinit var car: ParseObject
    private lateinit var settings: ParseObject
    private var controller: ActivityController<ConfirmarActivity>? = null

    @Before
    fun setUp() {
        ParseServer.reset()
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val user = ParseUser().apply { username = "ana"; setPassword("segredo"); signUp() }
        client = ParseObject(ParseKeys.CLIENT_CLASS).apply { put("user", user); save() }
        car = service("Carro", "Conforto para até 4 pessoas", 5.0)
        service("Moto", "Mais rápido no trânsito", 3.0)
        settings = ParseObject(ParseKeys.SETTINGS_CLASS).apply { objectId = "3q3scLBkAd"; save() }
        app.session.setClientId(client.objectId)
        app.session.setCpfSaved(true)
    }

    @After
    fun tearDown() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    private fun service(name: String, description: String, base: Double) = ParseObject(ParseKeys.SERVICE_CLASS).apply {
        put("nome", name); put("description", description); put("ativo", true)
        put("tipo", hashMapOf("tipo" to "CARRO", "veiculo" to "carro"))
        put("tarifaBase", base); put("valorKm", 2.0); put("valorMinuto", 0.5)
        save()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): ConfirmarActivity {
        val intent = Intent(app, ConfirmarActivity::class.java)
            .putExtra(BaseRequestActivity.EXTRA_ORIGIN_LAT, -23.5505).putExtra(BaseRequestActivity.EXTRA_ORIGIN_LNG, -46.6333)
            .putExtra(BaseRequestActivity.EXTRA_ORIGIN_ADDRESS, "Praça da Sé, 1")
            .putExtra(BaseRequestActivity.EXTRA_DESTINY_LAT, -23.5614).putExtra(BaseRequestActivity.EXTRA_DESTINY_LNG, -46.6559)
            .putExtra(BaseRequestActivity.EXTRA_DESTINY_ADDRESS, "Av. Paulista, 1000")
        controller = Robolectric.buildActivity(ConfirmarActivity::class.java, intent).setup()
        idle()
        return controller!!.get()
    }

    private fun layout(a: Activity) = a.window.decorView.run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun page(a: ConfirmarActivity, position: Int): View {
        layout(a)
        val pager = a.findViewById<ViewPager2>(R.id.pagerServices)
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks the first service and taps Continue twice (the second after the 20 s request spacing). */
    private fun requestRide(a: ConfirmarActivity) {
        page(a, 0).performClick()
        a.findViewById<Button>(R.id.btnContinue).performClick()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        a.findViewById<Button>(R.id.btnContinue).performClick()
        idle()
    }

    private fun rides() = ParseQuery.getQuery<ParseObject>(ParseKeys.RIDE_CLASS).find()

    @Test
    fun requestsRideFromEstimateToSearching() {
        val a = launch()
        val pager = a.findViewById<ViewPager2>(R.id.pagerServices)
        assertEquals(2, pager.adapter!!.itemCount)
        val tabs = a.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(a.getString(R.string.confirma_pedido_tab_title_1), tabs.getTabAt(0)!!.text)
        val price = page(a, 0).findViewById<TextView>(R.id.request_service_price).text.toString()
        assertEquals("Carro", page(a, 0).findViewById<TextView>(R.id.request_service_name).text.toString())

        page(a, 0).performClick()
        val button = a.findViewById<Button>(R.id.btnContinue)
        button.performClick()
        assertTrue(button.text.toString().endsWith(price))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.continueLayout).visibility)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        button.performClick()
        idle()

        val ride = rides().single()
        assertEquals(QuestionTypes.SEARCHING, ride.getParseObject(ParseKeys.STATUS_KEY).objectId)
        assertEquals(client.objectId, ride.getParseObject(ParseKeys.CLIENT_KEY).objectId)
        assertEquals(car.objectId, ride.getParseObject(ParseKeys.SERVICE_KEY).objectId)
        assertEquals(PaymentMethods.CASH, ride.getParseObject(ParseKeys.PAYMENT_METHOD_KEY).objectId)
        assertEquals("Praça da Sé, 1", ride.getString(ParseKeys.ORIGIN_ADDRESS_KEY))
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
        ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, ride.objectId).apply {
            put(ParseKeys.STATUS_KEY, ParseObject.createWithoutData(ParseKeys.STATUS_CLASS, QuestionTypes.ACCEPTED))
            put(ParseKeys.DRIVER_KEY, driver)
            save()
        }

        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("racingAccepted"))
        idle()

        val next = shadowOf(a).nextStartedActivity
        assertEquals(TrafficCorrida::class.java.name, next.component!!.className)
        assertEquals(ride.objectId, next.getStringExtra("idCorrida"))
        assertEquals(QuestionTypes.ACCEPTED, app.session.raceStatus)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancelDuringSearchSavesCanceledStatus() {
        val a = launch()
        requestRide(a)
        a.findViewById<View>(R.id.cancelar_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()

        assertEquals(QuestionTypes.CANCELED_BY_PASSENGER, rides().single().getParseObject(ParseKeys.STATUS_KEY).objectId)
        assertEquals(QuestionTypes.CANCELED_BY_PASSENGER, app.session.raceStatus)
        assertEquals(a.getString(R.string.confirm_request_successful_cancel), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.cancel_search).visibility)
    }

    @Test
    fun cpfRequiredRefusesInvalidAndSavesValid() {
        settings.put("cpfObrigatorio", true)
        settings.save()
        app.config.load(settings)
        app.session.setCpfSaved(false)
        val a = launch()

        fun enterCpf(cpf: String) {
            a.findViewById<Button>(R.id.btnContinue).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(cpf)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        page(a, 0).performClick()
        a.findViewById<Button>(R.id.btnContinue).performClick()
        enterCpf("123.456.789-00")
        assertNull(ParseQuery.getQuery<ParseObject>(ParseKeys.CLIENT_CLASS).get(client.objectId).getString(ParseKeys.CPF_KEY))
        assertFalse(app.session.hasCpf())

        enterCpf("529.982.247-25")
        assertEquals("52998224725", ParseQuery.getQuery<ParseObject>(ParseKeys.CLIENT_CLASS).get(client.objectId).getString(ParseKeys.CPF_KEY))
        assertTrue(app.session.hasCpf())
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
        val pixLabel = wallet.getString(PaymentMethods.Labels.labelFor(PaymentMethods.PIX))
        (0 until methods.childCount).map { methods.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.request_wallet_row_label).text == pixLabel }.performClick()
        assertTrue(wallet.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).resultCode)
        assertEquals(PaymentMethods.PIX, app.session.paymentMethodId)

        controller!!.pause()
        shadowOf(a).receiveResult(walletIntent, Activity.RESULT_OK, shadowOf(wallet).resultIntent)
        controller!!.resume()
        idle()
        assertEquals(a.getString(R.string.traffic_race_method_payment, pixLabel), a.findViewById<TextView>(R.id.methPayment).text.toString())
        assertEquals(R.drawable.icon_pix, shadowOf(a.findViewById<ImageView>(R.id.iconPayment).drawable).createdFromResId)
    }

    @Test
    fun pendingDebtIsPaidWithCardThenRideIsRequested() {
        client.put("valorPendente", 12.5)
        client.put("cards", listOf(hashMapOf("id" to 1)))
        client.save()
        AppRoomDatabase.getInstance(app).cardDao().insert(Card().apply {
            id = 1; fourFirstDigits = "4111"; fourLastDigits = "1111"; isDefault = true
        })
        app.session.setPaymentMethodId(PaymentMethods.CREDIT_CARD)
        val a = launch()
        val pending = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.activity_confirm_pending_subtitle, "12.5"), shadowOf(pending).message.toString())
        pending.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        requestRide(a)
        // The server refuses the ride while the debt is open (666): the debit panel shows the card.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_debit).visibility)
        assertEquals("1111", a.findViewById<TextView>(R.id.labelCardFinalNumber).text.toString())
        a.findViewById<View>(R.id.continuar_pagamento).performClick()
        idle()

        assertEquals(0, ParseQuery.getQuery<ParseObject>(ParseKeys.CLIENT_CLASS).get(client.objectId).getInt("valorPendente"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_debit).visibility)
        assertEquals(PaymentMethods.CREDIT_CARD, rides().single().getParseObject(ParseKeys.PAYMENT_METHOD_KEY).objectId)
    }
}
