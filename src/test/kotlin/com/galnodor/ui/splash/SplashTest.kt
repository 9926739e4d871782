/*
 * Robolectric tests of the splash screen's routing. Each test resets the server, may sign a
 * passenger up and set session fields, then launches SplashActivity and waits for the intent it
 * starts. That intent must go to the main screen, the ride screen or the request screen, depending
 * on the user and the saved ride state. A failed load shows an error dialog whose retry goes on to
 * the next screen, and an expired session is cleared and sent to login.
 */
package com.galnodor.ui.splash

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.galnodor.MobAppsApplication
import com.galnodor.awaitMain
import com.galnodor.common.ParseKeys
import com.galnodor.data.RideStatus
import com.galnodor.passageiro.debug.R
import com.galnodor.signUpPassenger
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.parse.ParseObject
import com.parse.ParseServer
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Read once per test instance; the session on it is what each test fills before launch.
     */
    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @Before
    fun setUp() = ParseServer.reset()

    private fun signedIn(): String {
        val client = signUpPassenger()
        // The settings object is saved under its fixed id, which the splash load reads.
        ParseObject(ParseKeys.SETTINGS_CLASS).apply { objectId = ParseKeys.SETTINGS_ID; save() }
        return client.objectId
    }

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Waits for the started intent and also checks that the splash finishes itself when it moves
     * on.
     */
    private fun nextScreen(activity: SplashActivity): Intent {
        var next: Intent? = null
        awaitMain { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertTrue(activity.isFinishing)
        return next!!
    }

    /**
     * Dialogs come up asynchronously, so the test waits until the latest one is actually showing.
     */
    private fun shownDialog(): AlertDialog {
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun noSignedInUserOpensMain() {
        // With no signed-in user, the splash goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, nextScreen(launch()).component!!.className)
    }

    @Test
    fun rideInProgressOpensTheRideScreenOnceTheSessionIsLoaded() {
        val clientId = signedIn()
        app.session.setRideId("corrida1")
        // An ON_COURSE ride in the session leads to the ride screen, with the resume extra set.
        app.session.setRideStatus(RideStatus.ON_COURSE)
        val next = nextScreen(launch())
        assertEquals(TrafficCorrida::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(ParseKeys.EXTRA_RESUME_RIDE, false))
        // The session's client id is set only by the load, so this shows the load ran before
        // navigating.
        assertEquals(clientId, app.session.clientId)
    }

    @Test
    fun pendingRequestOpensTheRequestScreen() {
        signedIn()
        app.session.setRideId("corrida2")
        app.session.setRideStatus(RideStatus.SEARCHING)
        // A SEARCHING ride sends the user to the request screen only while the search flag is set.
        app.session.setSearchingDriver(true)
        val next = nextScreen(launch())
        assertEquals(ConfirmarActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(ParseKeys.EXTRA_RESUME_REQUEST, false))
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryGoesOn() {
        signedIn()
        ParseServer.setReachable(false)
        val activity = launch()
        val dialog = shownDialog()
        assertEquals(app.getString(R.string.activity_splash_error_title), shadowOf(dialog).title.toString())
        // Nothing starts while the error dialog is up.
        assertNull(shadowOf(activity).nextStartedActivity)

        ParseServer.setReachable(true)
        // The server is reachable again before retry, so the second load succeeds and the main
        // screen opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen(activity).component!!.className)
    }

    @Test
    fun expiredSessionClearsItAndOpensLogin() {
        signedIn()
        app.session.setRideId("corrida3")
        // The session token is revoked on the server, so the load finds it expired.
        ParseServer.revokeSession(ParseUser.getCurrentUser().sessionToken)
        val activity = launch()
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = nextScreen(activity)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertNull(ParseUser.getCurrentUser())
        // Both the Parse user and the saved ride id are cleared before login opens.
        assertNull(app.session.rideId)

        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        // Logging in again from the login screen leads to the main screen.
        screen.findViewById<EditText>(R.id.loginUsername).setText("ana")
        screen.findViewById<EditText>(R.id.loginPassword).setText("segredo")
        screen.findViewById<View>(R.id.loginButton).performClick()
        var next: Intent? = null
        awaitMain { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }
}
