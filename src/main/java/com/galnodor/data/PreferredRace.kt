package com.galnodor.data

/**
 * A ride the user chose to keep for requesting again (stored in [LocalStore] under
 * `ParseKeys.PREFERRED_RACE_KEY`).
 */
data class PreferredRace(
    var rideId: String? = null,
    var serviceId: String? = null,
    var paymentMethodId: String? = null,
    var origin: String? = null,
    var destination: String? = null
)
