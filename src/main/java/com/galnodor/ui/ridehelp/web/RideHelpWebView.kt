/*
 * Two view calls: show the web page for a ride, or the main activity.
 */
package com.galnodor.ui.ridehelp.web

interface RideHelpWebView {
    fun showWebView(sessionToken: String, rideId: String, rideInfo: RideHelpWebPresenter.RideInfo)
    fun showMainActivity()
}
