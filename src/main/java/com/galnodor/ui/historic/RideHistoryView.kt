package com.galnodor.ui.historic

interface RideHistoryView {
    /** The connection-error state. */
    fun showMessage()

    /** The no-ride state. */
    fun showNoResultMessage()
}
