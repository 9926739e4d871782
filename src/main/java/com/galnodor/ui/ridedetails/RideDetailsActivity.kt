package com.galnodor.ui.ridedetails

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import com.galnodor.base.activity.BaseActivity
import com.galnodor.data.QuestionTypes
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
        setContentView(R.layout.screens_activity_ride_details)
        val rideId = intent.getStringExtra("rideId") ?: ""
        launch {
            try {
                showRide(Ride.getById(rideId))
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage(R.string.screens_ride_details_error)
            }
        }
    }

    private fun showRide(ride: Ride) {
        findViewById<TextView>(R.id.screensDetailsOrigin).text = ride.origin ?: ""
        findViewById<TextView>(R.id.screensDetailsDestination).text = ride.destiny ?: ""
        findViewById<TextView>(R.id.screensDetailsPrice).text = ride.total?.let {
            getString(R.string.screens_price, it.toDouble())
        } ?: ride.estimatedPrice
        val statusId = ride.status?.objectId
        findViewById<TextView>(R.id.screensDetailsStatus).setText(statusName(statusId))
        findViewById<Button>(R.id.screensDetailsHelp).setOnClickListener {
            startActivity(Intent(this, RideHelpActivity::class.java).apply {
                putExtra("rideId", ride.objectId)
                putExtra("rideStatus", statusId)
            })
        }
    }

    @StringRes
    private fun statusName(statusId: String?) = when (statusId) {
        QuestionTypes.SEARCHING -> R.string.screens_status_searching
        QuestionTypes.ACCEPTED -> R.string.screens_status_accepted
        QuestionTypes.DRIVER_ON_THE_WAY -> R.string.screens_status_driver_on_the_way
        QuestionTypes.DRIVER_ARRIVED -> R.string.screens_status_driver_arrived
        QuestionTypes.ON_COURSE -> R.string.screens_status_on_course
        QuestionTypes.FINISHED -> R.string.screens_status_finished
        QuestionTypes.CANCELED -> R.string.screens_status_canceled_by_driver
        QuestionTypes.CANCELED_BY_PASSENGER -> R.string.screens_status_canceled_by_passenger
        QuestionTypes.TIMEOUT -> R.string.screens_status_timeout
        else -> R.string.screens_status_unknown
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
