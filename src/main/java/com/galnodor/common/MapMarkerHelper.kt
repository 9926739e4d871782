/*
 * Groups stateless helpers for Google Maps markers. `animateMarker` slides a marker from its
 * current position to a target, using `LinearLatLngInterpolator` as the evaluator. Icon helpers
 * turn a vector drawable into a bitmap descriptor, or pick a driver's icon through a chain of
 * fallbacks. `computeBearing` gives a heading in degrees from the quadrant of the move.
 * `getResourceIdByColor` maps a colour name to a drawable. `createAnimator` returns an unstarted 0
 * to 100 animator for callers to drive themselves.
 */
package com.galnodor.common

import android.animation.ObjectAnimator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.util.Property
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.galnodor.MobAppsApplication
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.main.CityPrefs

import java.util.Random

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sign

object MapMarkerHelper {
    fun animateMarker(marker: Marker, finalPosition: LatLng, duration: Long = 3000) {

        val latLngInterpolator = LatLngInterpolator.LinearLatLngInterpolator()
        val typeEvaluator = TypeEvaluator<LatLng> { fraction, startValue, endValue ->
            latLngInterpolator.interpolate(fraction, startValue, endValue)
        }
        // The property is resolved by name, so the animator reads and writes through Marker's
        // `getPosition` and `setPosition`.
        val property =
            Property.of(Marker::class.java, LatLng::class.java, "position")
        // Only the end value is given, so `ObjectAnimator` reads the start value from the marker's
        // current position when the animation starts.
        val animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition)
        animator.duration = duration

        animator.start()
    }

    interface LatLngInterpolator {
        fun interpolate(fraction: Float, a: LatLng?, b: LatLng?): LatLng
        class LinearLatLngInterpolator : LatLngInterpolator {
            override fun interpolate(fraction: Float, a: LatLng?, b: LatLng?): LatLng {
                // A null endpoint yields (0, 0) instead of throwing.
                if (a == null || b == null) {
                    return LatLng(0.0,0.0)
                }
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                // take the shorter way across the antimeridian
                if (abs(lngDelta) > 180) {
                    // Example: a = 170, b = -170 gives a delta of -340, which becomes 20. At
                    // fraction 0.5 the longitude is 180. The result can therefore pass ±180 before
                    // it reaches `LatLng`.
                    lngDelta -= sign(lngDelta) * 360
                }
                val lng = lngDelta * fraction + a.longitude
                return LatLng(lat, lng)
            }
        }
    }

    fun vectorToBitmapDescriptor(context: Context, vectorResId: Int): BitmapDescriptor? {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        if (vectorDrawable != null) {
            // The drawable draws into its bounds, so the bounds must match the bitmap size before
            // `draw` runs.
            vectorDrawable.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
            val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            vectorDrawable.draw(canvas)
            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }
        return null
    }

    /**
     * The icon comes from the driver's base64 image first, then the driver's icon resource, then
     * the configured category icon. Any exception along the way falls back to the category icon.
     * `Random().nextFloat()` sets the rotation to a value in [0, 1) degrees.
     */
    fun createMarkerOptions(driver: CityPrefs.Driver, application: MobAppsApplication): MarkerOptions? {
        var icon: BitmapDescriptor? = null

        try {
            icon = driver.iconBase64?.let {
                BitmapDescriptorFactory.fromBitmap(toBitmap(it))
            }
            icon = icon ?: driver.iconResource?.let {
                BitmapDescriptorFactory.fromResource(it.resId)
            }
            // This `let` runs on the object itself, and only when both earlier steps left `icon`
            // null.
            icon = icon ?: let {
                BitmapDescriptorFactory.fromResource(application.getAppConfigCloud().category.iconRes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            icon = BitmapDescriptorFactory.fromResource(application.getAppConfigCloud().category.iconRes)

        }

        return MarkerOptions()
            .icon(
                icon
            )
            .draggable(false).rotation(Random().nextFloat()).position(driver.getPosition())
            .title(
                application.getString(R.string.main_driver_avaliable)
            )
    }

    // Bearing in degrees from begin to end, chosen by quadrant; 0 for two equal positions, -1 if
    // no quadrant matches.
    fun computeBearing(begin: LatLng, end: LatLng): Float {
        // Here deltaX is the latitude difference and deltaY the longitude difference. Example:
        // (0,0) to (1,1) takes the first branch, atan(1) = 45°. (1,0) to (0,1) gives 90 - 45 + 90
        // = 135°.
        val deltaX = abs(begin.latitude - end.latitude)
        val deltaY = abs(begin.longitude - end.longitude)
        if (deltaX == 0.0 && deltaY == 0.0) return 0f
        if (begin.latitude < end.latitude && begin.longitude < end.longitude) {

            return Math.toDegrees(atan(deltaY / deltaX)).toFloat()
        } else if (begin.latitude >= end.latitude && begin.longitude < end.longitude) {
            // With equal latitudes, deltaY/deltaX is infinite and atan gives 90°. So (0,0) to
            // (0,1) lands here at 90°.
            return (90 - Math.toDegrees(atan(deltaY / deltaX)) + 90).toFloat()
        } else if (begin.latitude >= end.latitude && begin.longitude >= end.longitude) {
            return (Math.toDegrees(atan(deltaY / deltaX)) + 180).toFloat()
        } else if (begin.latitude < end.latitude && begin.longitude >= end.longitude) {
            return (90 - Math.toDegrees(atan(deltaY / deltaX)) + 270).toFloat()
        }
        // Reached only when a coordinate is NaN, because the four branches cover every ordering of
        // latitude and longitude.
        return -1f
    }

    fun getResourceIdByColor(context: Context, color: String, isVehicleCar: Boolean? = false): Int {
        Log.d("RideInProgressActivity", "getResourceCarByColor: color:$color")
        // Looks up a drawable named like `ic_map_car_<color>` or `ic_map_motorcycle_<color>`. A
        // null or false `isVehicleCar` selects the motorcycle name.
        val carResources = context.resources.getIdentifier(
            "ic_map_${if (isVehicleCar == true) "car_" else "motorcycle_"}${color.lowercase()}",
            "drawable",
            context.packageName
        )
        // `getIdentifier` returns 0 when no drawable has that name, which selects the generic car
        // or motorcycle image.
        return carResources.takeIf { it != 0 } ?: if (isVehicleCar == true) R.drawable.car_race else R.drawable.mark_moto
    }

    fun createAnimator(): ValueAnimator {
        // The animator is returned unstarted. Callers attach listeners and start it, and values
        // step linearly from 0 to 100 over 4 seconds.
        return ValueAnimator.ofInt(0, 100).apply {
            interpolator = LinearInterpolator()
            duration = 4000
        }
    }
}
