package com.galnodor.ui.ridedetails

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import com.galnodor.base.activity.BaseActivity
import com.galnodor.data.RideStatus
import com.galnodor.models.Ride
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.ridehelp.RideHelpActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One ride of the history ("rideId"): origin, destination, price and status, and help.
 */
class RideDetailsActivity : BaseActivity(), CoroutineScope by MainScope() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)
        val rideId = intent.getStringExtra("rideId") ?: ""
        launch {
            try {
                showRide(Ride.getById(rideId))
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage(R.string.ride_details_error)
            }
        }
    }

    private fun showRide(ride: Ride) {
        findViewById<TextView>(R.id.detailsOrigin).text = ride.origin ?: ""
        findViewById<TextView>(R.id.detailsDestination).text = ride.destiny ?: ""
        findViewById<TextView>(R.id.detailsPrice).text = ride.total?.let {
            getString(R.string.ride_price, it.toDouble())
        } ?: ride.estimatedPrice
        val statusId = ride.status?.objectId
        findViewById<TextView>(R.id.detailsStatus).setText(statusName(statusId))
        findViewById<Button>(R.id.detailsHelp).setOnClickListener {
            startActivity(Intent(this, RideHelpActivity::class.java).apply {
                putExtra("rideId", ride.objectId)
                putExtra("rideStatus", statusId)
            })
        }
    }

    @StringRes
    private fun statusName(statusId: String?) = when (statusId) {
        RideStatus.SEARCHING -> R.string.status_searching
        RideStatus.ACCEPTED -> R.string.status_accepted
        RideStatus.DRIVER_ON_THE_WAY -> R.string.status_driver_on_the_way
        RideStatus.DRIVER_ARRIVED -> R.string.status_driver_arrived
        RideStatus.ON_COURSE -> R.string.status_on_course
        RideStatus.FINISHED -> R.string.status_finished
        RideStatus.CANCELED -> R.string.status_canceled_by_driver
        RideStatus.CANCELED_BY_PASSENGER -> R.string.status_canceled_by_passenger
        RideStatus.TIMEOUT -> R.string.status_timeout
        else -> R.string.status_unknown
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
