package com.galnodor.model

/** The user's favourite places, as the search screen lists them. */
class FavoritePlaces(val places: ArrayList<Place?> = ArrayList()) {

    /** A favourite place: its address and an optional secondary line. */
    data class Place(
        var address: String? = null,
        var secondary: String? = null,
        var latitude: Double? = null,
        var longitude: Double? = null
    )
}
