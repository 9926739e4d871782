/*
 * Robolectric tests of the ride-help flow. A ride saved on the local Parse server is opened in the
 * details screen, and its help link starts the help activity with the ride id. The help activity's
 * question list depends on the ride's status. Tapping a question either starts the web form
 * activity with the ride data as a parcelable extra, or shows a load error when the ride cannot be
 * read. The last test checks the URL the web activity loads, and that its JavaScript bridge
 * returns to the main screen.
 */
package com.galnodor.ui.ridehelp

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.galnodor.awaitMain
import com.galnodor.common.ParseKeys
import com.galnodor.data.RideStatus
import com.galnodor.models.Ride
import com.galnodor.passageiro.debug.R
import com.galnodor.signUpPassenger
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.ridedetails.RideDetailsActivity
import com.galnodor.ui.ridehelp.web.RideHelpWebActivity
import com.galnodor.ui.ridehelp.web.RideHelpWebPresenter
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

@RunWith(RobolectricTestRunner::class)
class RideHelpTest {
    /**
     * The application context from Robolectric, used only to build the intents that start the
     * activities.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = ParseServer.reset()

    /**
     * Saves a ride for a newly signed-up passenger and a saved driver; its origin, destination and
     * total are the values openHelp and the tests check.
     */
    private fun ride(status: String): Ride {
        val client = signUpPassenger()
        return Ride().apply {
            put(ParseKeys.CLIENT_KEY, client)
            put(ParseKeys.DRIVER_KEY, ParseObject("Taxista").apply { save() })
            origin = "Av. Paulista, 1000"
            destiny = "Rua Augusta, 200"
            total = 23.5
            // The status is a pointer with no data to the status class, so its objectId is the
            // RideStatus constant itself.
            this.status = ParseObject.createWithoutData(ParseKeys.STATUS_CLASS, status)
            save()
        }
    }

    /** Details of the ride, then its help questions (the titles shown). */
    private fun openHelp(ride: Ride): Pair<RideHelpActivity, List<String>> {
        // setup() runs the activity through create, start and resume, which begins loading the
        // ride named by the "rideId" extra.
        val details = Robolectric.buildActivity(
            RideDetailsActivity::class.java,
            Intent(context, RideDetailsActivity::class.java).putExtra("rideId", ride.objectId)
        ).setup().get()
        // The details load asynchronously, so the test waits for the origin to be filled before
        // reading the other fields.
        awaitMain { details.findViewById<TextView>(R.id.detailsOrigin).text.isNotEmpty() }
        assertEquals("Rua Augusta, 200", details.findViewById<TextView>(R.id.detailsDestination).text.toString())
        // The expected price goes through the same string resource as the screen, so the check
        // does not depend on how 23.5 is formatted.
        assertEquals(details.getString(R.string.ride_price, 23.5), details.findViewById<TextView>(R.id.detailsPrice).text.toString())
        details.findViewById<TextView>(R.id.detailsHelp).performClick()
        // The intent started by the help link is reused to build the help activity, so the help
        // screen sees exactly the extras the details screen sent.
        val helpIntent = shadowOf(details).nextStartedActivity
        assertEquals(ride.objectId, helpIntent.getStringExtra("rideId"))

        val help = Robolectric.buildActivity(RideHelpActivity::class.java, helpIntent).setup().get()
        val list = help.findViewById<LinearLayout>(R.id.helpQuestions)
        // Questions are added only after loading, so a non-empty list means loading is done; every
        // child must be a TextView or the cast below fails.
        awaitMain { list.childCount > 0 }
        return help to (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun canceledRideOffersTheFeeQuestionAndAQuestionOpensTheForm() {
        val ride = ride(RideStatus.CANCELED)
        val (help, titles) = openHelp(ride)
        val feeTitle = help.getString(R.string.question_cancellation_fee)
        // Only the canceled ride gets the fee question; the next test checks that a finished ride
        // does not.
        assertTrue(feeTitle in titles)

        // Whichever question comes first is tapped, which is why the form's problemTitle is
        // compared with titles[0].
        help.findViewById<LinearLayout>(R.id.helpQuestions).getChildAt(0).performClick()
        var web: Intent? = null
        // The form is started only after the ride data is loaded, so the started intent is polled
        // and captured once it appears.
        awaitMain { shadowOf(help).nextStartedActivity?.also { web = it } != null }
        assertEquals(RideHelpWebActivity::class.java.name, web!!.component!!.className)
        assertEquals(ride.objectId, web!!.getStringExtra("rideId"))
        val info = web!!.getParcelableExtra<RideHelpWebPresenter.RideInfo>("rideInfo")!!
        // The name is the signed-up passenger's, not a field of the ride, so the form data merges
        // user and ride.
        assertEquals("Ana Souza", info.name)
        assertEquals("Av. Paulista, 1000", info.origin)
        assertEquals(titles[0], info.problemTitle)
    }

    @Test
    fun otherRidesDoNotOfferTheFeeQuestion() {
        val (help, titles) = openHelp(ride(RideStatus.FINISHED))
        // A finished ride still gets questions; only the fee question is left out.
        assertTrue(titles.isNotEmpty())
        assertTrue(help.getString(R.string.question_cancellation_fee) !in titles)
    }

    @Test
    fun questionOfARideThatCannotBeLoadedShowsTheLoadError() {
        signUpPassenger()
        // No ride has this id, so loading the ride fails.
        val intent = Intent(context, RideHelpActivity::class.java).putExtra("rideId", "inexistente")
        val help = Robolectric.buildActivity(RideHelpActivity::class.java, intent).setup().get()
        val list = help.findViewById<LinearLayout>(R.id.helpQuestions)
        // The questions still appear without a loaded ride; the error shows only once one is
        // tapped.
        awaitMain { list.childCount > 0 }
        list.getChildAt(0).performClick()
        val error = help.findViewById<TextView>(R.id.helpError)
        awaitMain { error.text.isNotEmpty() }
        assertEquals(help.getString(R.string.activity_ride_help_load_error), error.text.toString())
        // After the load error, no form activity is started.
        assertNull(shadowOf(help).nextStartedActivity)
    }

    @Test
    fun helpFormUrlCarriesRideSessionAndEncodedFieldsAndFinishOpensMain() {
        signUpPassenger()
        val info = RideHelpWebPresenter.RideInfo(
            "ana@exemplo.com.br", "Ana Souza", "11987654321", "passageiro", "dono@exemplo.com.br",
            "", "05/03/2024", "Av. Paulista, 1000 – blocos 3–7", "Rua Augusta, 200"
        )
        val intent = Intent(context, RideHelpWebActivity::class.java)
            .putExtra("rideId", "ride42")
            .putExtra("questionTitle", R.string.activity_ride_help_title)
            .putExtra("questionType", "cobranca")
            .putExtra("rideInfo", info)
        val activity = Robolectric.buildActivity(RideHelpWebActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // lastLoadedUrl is the URL the activity loaded into the WebView during setup.
        val url = shadowOf(webView).lastLoadedUrl
        // Mirrors the encoding the form fields use: standard Base64 alphabet, no '=' padding, no
        // line breaks.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)
        // Each field is matched with its '&' delimiters, so a value that is only a prefix of the
        // real one cannot pass.
        assertTrue(url, url.startsWith("https://api.example/public/web/help-form.html?&rideId=ride42&"))
        assertTrue(url.contains("&sessionToken=${ParseUser.getCurrentUser().sessionToken}&"))
        assertTrue(url.contains("&name=${b64("Ana Souza")}&"))
        assertTrue(url.contains("&type=${b64("cobranca")}&"))
        assertTrue(url.contains("&problemTitle=${b64(activity.getString(R.string.activity_ride_help_title))}&"))
        // The destination is the last parameter, so it has no trailing '&'.
        assertTrue(url.endsWith("&destination=${b64("Rua Augusta, 200")}"))
        // a '+' of the Base64 is escaped, so the form reads the origin back as it was
        val origin = Uri.parse(url).getQueryParameter("origin")
        // getQueryParameter undoes the percent-escaping; the origin has non-ASCII dashes, so a
        // round trip through UTF-8 bytes is checked too.
        assertEquals("Av. Paulista, 1000 – blocos 3–7", String(Base64.decode(origin, Base64.NO_PADDING)))

        (shadowOf(webView).getJavascriptInterface("Android") as RideHelpWebActivity.WebAppInterface).finish()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
