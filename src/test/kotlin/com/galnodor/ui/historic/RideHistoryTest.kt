/*
 * These tests drive RideHistoryActivity against the reset ParseServer backend. It lists a
 * signed-up passenger's rides that have a driver, ten newest first, loads the next page when the
 * list is scrolled to its last row, and opens RideDetailsActivity with the tapped ride's id.
 * Loading is asynchronous, so each test waits with awaitMain until the adapter or the ViewFlipper
 * reaches the expected state. An empty result and an unreachable backend both flip to the second
 * child, and which alert view is visible tells them apart.
 */
package com.galnodor.ui.historic

import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.awaitMain
import com.galnodor.common.ParseKeys
import com.galnodor.models.Client
import com.galnodor.models.Ride
import com.galnodor.passageiro.debug.R
import com.galnodor.signUpPassenger
import com.galnodor.ui.ridedetails.RideDetailsActivity
import com.parse.ParseObject
import com.parse.ParseServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RideHistoryTest {
    @Before
    fun setUp() = ParseServer.reset()

    /**
     * Saves a ride for the given client with a fixed destination and total. The driver is a
     * freshly saved Taxista unless withDriver is false.
     */
    private fun saveRide(client: ParseObject, origin: String, withDriver: Boolean = true) = Ride().apply {
        put(ParseKeys.CLIENT_KEY, client)
        if (withDriver) put(ParseKeys.DRIVER_KEY, ParseObject("Taxista").apply { save() })
        this.origin = origin
        destiny = "Rua Augusta, 200"
        total = 18.0
        save()
    }

    /** The origin shown by each ride row, in order. */
    @Suppress("UNCHECKED_CAST")
    private fun origins(list: RecyclerView): List<String> {
        // Each position is bound into a fresh holder from the adapter, and its origin text is read
        // from that holder. Rows without a rideOrigin view are dropped by mapNotNull.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).mapNotNull {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.rideOrigin)?.text?.toString()
        }
    }

    @Test
    fun listsTenNewestRidesWithDriverThenNextPageOnScrollAndOpensDetails() {
        val client = signUpPassenger()
        val other = Client().apply { name = "Outro"; save() }
        val rides = (1..15).map { saveRide(client, "Origem $it") }
        // Neither of these two rows may appear in the list: one has no driver, and the other
        // belongs to a different client.
        saveRide(client, "Sem motorista", withDriver = false)
        saveRide(other, "De outro cliente")

        val activity = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.rideRecyclerView)
        awaitMain { list.adapter!!.itemCount == 10 }
        // The ten newest of fifteen rides are origins 15 down to 6.
        assertEquals((15 downTo 6).map { "Origem $it" }, origins(list))

        // Scrolling to position 9, the last loaded row, brings in the second page: the remaining
        // five rides, for 15 in total.
        list.scrollToPosition(9)
        awaitMain { list.adapter!!.itemCount == 15 }
        assertEquals((15 downTo 1).map { "Origem $it" }, origins(list))

        list.scrollToPosition(0)
        awaitMain { list.findViewHolderForAdapterPosition(0) != null }
        // Position 0 holds the newest ride, the last one saved, so its id must be the rideId
        // extra.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(RideDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(rides.last().objectId, next.getStringExtra("rideId"))
    }

    @Test
    fun noRideShowsTheNoRideAlert() {
        signUpPassenger()
        val activity = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        // Child 1 of the ViewFlipper holds both the no-ride alert and the connection error
        // animation, and only one of them is visible.
        awaitMain { activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 1 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noRaceAlert).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectionErrorAnimation).visibility)
    }

    @Test
    fun failureShowsTheConnectionError() {
        signUpPassenger()
        ParseServer.setReachable(false)
        val activity = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        awaitMain { activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 1 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connectionErrorAnimation).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noRaceAlert).visibility)
    }
}
