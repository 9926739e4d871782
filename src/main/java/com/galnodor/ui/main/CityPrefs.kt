package com.galnodor.ui.main

import android.content.Context
import androidx.annotation.DrawableRes
import com.galnodor.passageiro.debug.R
import com.google.android.gms.maps.model.LatLng

/** The city the user is in (its row's objectId), kept in the SharedPreferences file "city". */
class CityPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("city", Context.MODE_PRIVATE)

    var cityId: String?
        get() = prefs.getString("cityId", null)
        set(value) {
            prefs.edit().apply { if (value == null) remove("cityId") else putString("cityId", value) }.apply()
        }

    /** Built-in map icons a driver marker can use. */
    enum class IconResource(@DrawableRes val resId: Int) {
        CAR(R.drawable.car_race),
        MOTORCYCLE(R.drawable.mark_moto)
    }

    /** A driver available in the city, as marked on the map. */
    class Driver(
        val id: String?,
        val latitude: Double,
        val longitude: Double,
        var iconBase64: String? = null,
        var iconResource: IconResource? = null
    ) {
        fun getPosition(): LatLng = LatLng(latitude, longitude)
    }
}
