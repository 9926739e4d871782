package com.galnodor.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.galnodor.MobAppsApplication

/** The device's current location, as far as it is known. */
object LocationProvider {

    private var lastLocation: Location? = null

    /** Records a location reported by a location listener. */
    fun update(location: Location?) {
        if (location != null) lastLocation = location
    }

    /**
     * The last reported location; else, with a location permission, the newest last-known
     * location of the device's providers; else null.
     */
    fun currentLocation(): Location? {
        lastLocation?.let { return it }
        val context: Context = MobAppsApplication.getInstance() ?: return null
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
