package com.galnodor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galnodor.common.ParseKeys
import com.galnodor.data.db.models.Card
import com.galnodor.models.Client
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.riderequest.BaseRequestActivity
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.parse.ParseObject
import com.parse.ParseUser
import com.google.gson.Gson
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Runs the main looper until [done] holds (background work posts its results there). */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** A signed-in passenger and their "Cliente" row, as the server holds them. */
fun signUpPassenger(): Client {
    ParseUser().apply {
        username = "ana"
        setPassword("segredo")
        email = "ana@exemplo.com.br"
        signUp()
    }
    return Client().apply {
        user = ParseUser.getCurrentUser()
        name = "Ana Souza"
        phone = "11987654321"
        email = "ana@exemplo.com.br"
        save()
    }
}

/** The signed-in passenger ("ana"), their "Cliente" row, the settings row and the session a ride request needs. */
fun readyToRequest(): ParseObject {
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    val user = ParseUser().apply { username = "ana"; setPassword("segredo"); signUp() }
    val client = ParseObject(ParseKeys.CLIENT_CLASS).apply { put("user", user); save() }
    ParseObject(ParseKeys.SETTINGS_CLASS).apply { objectId = ParseKeys.SETTINGS_ID; save() }
    app().session.setClientId(client.objectId)
    app().session.setCpfSaved(true)
    return client
}

private fun app() = RuntimeEnvironment.getApplication() as MobAppsApplication

/** An active car "Servico" row as the server holds it, priced from its rates; [category] is its "categoria". */
fun storeService(name: String, description: String, base: Double, category: ParseObject? = null) =
    ParseObject(ParseKeys.SERVICE_CLASS).apply {
        put("nome", name); put("description", description); put("ativo", true)
        put("tipo", hashMapOf("tipo" to "CARRO", "veiculo" to "carro"))
        put("tarifaBase", base); put("valorKm", 2.0); put("valorMinuto", 0.5)
        category?.let { put(ParseKeys.CATEGORY, it) }
        save()
    }

/** ConfirmarActivity from Praça da Sé to Av. Paulista (with a [voucher] code if given), its estimate answered. */
fun launchRequest(voucher: String? = null): ActivityController<ConfirmarActivity> {
    val intent = Intent(app(), ConfirmarActivity::class.java).putExtra(BaseRequestActivity.EXTRA_VOUCHER, voucher)
        .putExtra(BaseRequestActivity.EXTRA_ORIGIN_LAT, -23.5505).putExtra(BaseRequestActivity.EXTRA_ORIGIN_LNG, -46.6333)
        .putExtra(BaseRequestActivity.EXTRA_ORIGIN_ADDRESS, "Praça da Sé, 1")
        .putExtra(BaseRequestActivity.EXTRA_DESTINY_LAT, -23.5614).putExtra(BaseRequestActivity.EXTRA_DESTINY_LNG, -46.6559)
        .putExtra(BaseRequestActivity.EXTRA_DESTINY_ADDRESS, "Av. Paulista, 1000")
    return Robolectric.buildActivity(ConfirmarActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
}

/** The service page at [position], after a layout of the screen. */
fun servicePage(a: ConfirmarActivity, position: Int): View {
    a.window.decorView.run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }
    val pager = a.findViewById<ViewPager2>(R.id.pagerServices)
    return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
}

/** Picks the first service and taps Continue twice (the second after the 20 s request spacing). */
fun requestRide(a: ConfirmarActivity) {
    servicePage(a, 0).performClick()
    a.findViewById<Button>(R.id.btnContinue).performClick()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
    a.findViewById<Button>(R.id.btnContinue).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The signed-in user's "cards" on the server, in the shape the app writes (Gson of the Room cards). */
fun storeUserCards(vararg cards: Card) {
    ParseUser.getCurrentUser().apply { put(ParseKeys.USER_CARDS, JSONArray(Gson().toJson(cards))); save() }
}
