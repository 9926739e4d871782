/*
 * Robolectric tests that drive WalletActivity and CardViewActivity against the in-process Parse
 * server and the Room card table. setUp resets the server, takes the current ParseUser after
 * readyToRequest, stores two cards for that user and loads the session, so Room and the server
 * start with the same two cards. Each test acts through the views and then checks Room through dao
 * and the server row through serverCards. Parse callbacks are posted to the main looper, so tests
 * that wait on server work pump it with idleUntil before asserting.
 */
package com.galnodor.ui.wallet

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galnodor.MobAppsApplication
import com.galnodor.readyToRequest
import com.galnodor.storeUserCards
import com.galnodor.common.ParseKeys
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.passageiro.debug.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseServer
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {

    /**
     * A getter, evaluated on every access, so each test reads the application Robolectric built
     * for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MobAppsApplication
    private val dao get() = AppRoomDatabase.getInstance(app).cardDao()
    private lateinit var user: ParseUser
    /**
     * visa (id 1) starts as the default card and master (id 2) does not, so a test that makes
     * master default can see the flag move from id 1 to id 2.
     */
    private val visa = Card().apply { id = 1; fourFirstDigits = "4111"; fourLastDigits = "1111"; ownerName = "ANA"; dueDate = "12/30"; isDefault = true }
    private val master = Card().apply { id = 2; fourFirstDigits = "5555"; fourLastDigits = "4444"; ownerName = "ANA"; dueDate = "11/29" }

    @Before
    fun setUp() {
        ParseServer.reset()
        readyToRequest()
        user = ParseUser.getCurrentUser()
        // The cards must reach the server before loadUserSession runs, or the session load has
        // nothing to put into Room.
        storeUserCards(visa, master)
        // the session load puts the user's cards into Room
        app.loadUserSession()
    }

    /**
     * Runs at most 100 rounds of draining the main looper and sleeping 20 ms, returning as soon as
     * done() holds. After about two seconds it gives up without failing, and the caller's asserts
     * report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Queries the user's row afresh on each call, so it shows what the server holds rather than
     * the local user object; the !! fails the test if the cards field is missing.
     */
    private fun serverCards() = ParseQuery.getQuery<ParseObject>(ParseKeys.CLASS_USER).get(user.objectId).getJSONArray(ParseKeys.USER_CARDS)!!

    /**
     * The children of the ViewGroup with id list, in view order. In setUp's order, index 1 is
     * master (last digits 4444).
     */
    private fun rows(a: Activity, list: Int) = a.findViewById<ViewGroup>(list).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    @Test
    fun walletCardOpensCardViewOrPaysDebt() {
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val cards = rows(wallet, R.id.request_wallet_cards)
        assertEquals(2, cards.size)
        assertTrue(cards[1].findViewById<TextView>(R.id.request_wallet_row_label).text.endsWith("4444"))
        // On a plain wallet, tapping a card opens CardViewActivity with that Card as a
        // serializable extra.
        cards[1].performClick()
        val next = shadowOf(wallet).nextStartedActivity
        assertEquals(CardViewActivity::class.java.name, next.component!!.className)
        assertEquals(2, (next.getSerializableExtra(CardViewActivity.EXTRA_CARD) as Card).id)

        // With payment_pendent set, the wallet acts as a card picker: no payment-method row is
        // shown, and tapping a card finishes with its id as card_id.
        val paying = Robolectric.buildActivity(WalletActivity::class.java, Intent(app, WalletActivity::class.java)
            .putExtra("payment_pendent", true)).setup().get()
        assertEquals(0, rows(paying, R.id.request_wallet_methods).count { it.isShown })
        rows(paying, R.id.request_wallet_cards)[1].performClick()
        assertTrue(paying.isFinishing)
        assertEquals(2, shadowOf(paying).resultIntent.getIntExtra("card_id", 0))
    }

    private fun cardView(card: Card) = Robolectric.buildActivity(CardViewActivity::class.java,
        Intent(app, CardViewActivity::class.java).putExtra(CardViewActivity.EXTRA_CARD, card)).setup().get()

    @Test
    fun makingCardDefaultUpdatesLocalAndServerCards() {
        val a = cardView(master)
        // Ticking the box on master should make it the selected card in Room and flip the server
        // flags to visa false, master true.
        a.findViewById<CheckBox>(R.id.checkboxUsarSempre).performClick()
        idleUntil { a.isFinishing }

        assertEquals(2, dao.getSelectedCard().id)
        val stored = serverCards()
        assertEquals(2, stored.length())
        // The server array keeps setUp's order (visa, then master), hence [false, true].
        assertEquals(listOf(false, true), (0 until 2).map { stored.getJSONObject(it).getBoolean("default") })
        assertTrue(a.isFinishing)
    }

    @Test
    fun deleteAsksThenRemovesCardLocallyAndOnServer() {
        val a = cardView(master)
        a.findViewById<android.view.View>(R.id.btnExcluirCartao).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { a.isFinishing }

        assertEquals(listOf(1), dao.getAll().map { it.id })
        val stored = serverCards()
        assertEquals(1, stored.length())
        assertEquals(1, stored.getJSONObject(0).getInt("id"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun deleteThatTheServerMissesKeepsTheCardAndSaysSo() {
        val a = cardView(master)
        // The server is made unreachable only after the view is built, so only the delete call
        // fails.
        ParseServer.setReachable(false)
        a.findViewById<android.view.View>(R.id.btnExcluirCartao).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A failed delete does not finish the activity, so the wait is on the toast instead.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(a.getString(R.string.card_view_error_saving), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 2), dao.getAll().map { it.id })
        assertFalse(a.isFinishing)
        // Reachability is restored first because serverCards also goes through ParseServer; two
        // stored cards show the delete never reached the server.
        ParseServer.setReachable(true)
        assertEquals(2, serverCards().length())
    }

    @Test
    fun cardViewWithoutCardShowsErrorAndCloses() {
        // No EXTRA_CARD extra: the error toast and finish happen during setup().
        val a = Robolectric.buildActivity(CardViewActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.card_view_erro_getting_card_info), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
