/*
 * Tests MapMarkerHelper's geometry, icon choice and marker animation without Google Play services.
 * Interpolation and bearing are pure functions, checked with worked coordinates. For the icon
 * tests, a proxy BitmapDescriptorFactory delegate wraps whatever each descriptor was built from,
 * and iconOf unwraps it again. The animation test runs against a proxy Marker delegate that
 * records every position set. The main looper is advanced in 16 ms steps until the animation is
 * over.
 */
package com.galnodor.common

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import com.galnodor.MobAppsApplication
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.main.CityPrefs
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapMarkerHelperTest {
    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @Test
    fun interpolationTakesTheShortWayAcrossTheAntimeridian() {
        // Worked example: from longitude 170 to -170 the short way is +20 degrees through 180. At
        // 0.25 this gives 175, and at 0.75 it gives 185, which wraps to -175. Latitude moves
        // linearly from 0 to 10.
        val i = MapMarkerHelper.LatLngInterpolator.LinearLatLngInterpolator()
        val a = LatLng(0.0, 170.0)
        val b = LatLng(10.0, -170.0)
        assertLatLng(2.5, 175.0, i.interpolate(0.25f, a, b))
        assertLatLng(7.5, -175.0, i.interpolate(0.75f, a, b))
        assertLatLng(5.0, -45.0, i.interpolate(0.5f, LatLng(0.0, -50.0), LatLng(10.0, -40.0)))
        // A null start point gives (0, 0) here.
        assertLatLng(0.0, 0.0, i.interpolate(0.5f, null, b))
    }

    @Test
    fun bearingByQuadrant() {
        // Bearings are in degrees clockwise from north, one case per quadrant, in the range 0 to
        // 360. Two equal points give exactly 0.
        assertEquals(45f, MapMarkerHelper.computeBearing(LatLng(0.0, 0.0), LatLng(1.0, 1.0)), 0.01f)
        assertEquals(135f, MapMarkerHelper.computeBearing(LatLng(1.0, 0.0), LatLng(0.0, 1.0)), 0.01f)
        assertEquals(225f, MapMarkerHelper.computeBearing(LatLng(1.0, 1.0), LatLng(0.0, 0.0)), 0.01f)
        assertEquals(315f, MapMarkerHelper.computeBearing(LatLng(0.0, 1.0), LatLng(1.0, 0.0)), 0.01f)
        assertEquals(0f, MapMarkerHelper.computeBearing(LatLng(1.0, 1.0), LatLng(1.0, 1.0)), 0f)
    }

    @Test
    fun vehicleIconByColourWithTheDefaultForAnUnknownColour() {
        // For the unknown colour "Roxo", true gives the car default, while false, null or an
        // omitted flag give the motorcycle default. "AZUL" in capitals still finds the azul icon,
        // so the colour lookup is expected to ignore case.
        assertEquals(R.drawable.car_race, MapMarkerHelper.getResourceIdByColor(app, "Roxo", true))
        assertEquals(R.drawable.mark_moto, MapMarkerHelper.getResourceIdByColor(app, "Roxo"))
        assertEquals(R.drawable.mark_moto, MapMarkerHelper.getResourceIdByColor(app, "Roxo", null))
        assertEquals(R.drawable.ic_map_car_preto, MapMarkerHelper.getResourceIdByColor(app, "Preto", true))
        assertEquals(R.drawable.ic_map_motorcycle_azul, MapMarkerHelper.getResourceIdByColor(app, "AZUL", false))
    }

    @Test
    fun markerOptionsTakeBase64ThenResourceThenCategoryIcon() {
        // No Play services under Robolectric: a plain factory delegate hands back what each icon was made from.
        BitmapDescriptorFactory.zza(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(zze::class.java)) { _, _, args ->
            ObjectWrapper.wrap(args?.get(0))
        } as zze)
        // A 3 by 2 PNG is encoded so that the decoded bitmap's size proves the Base64 image was
        // used.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val position = LatLng(-23.5, -46.6)

        // The icon is taken from the Base64 image first, then from the IconResource, and only when
        // both are null from the app config's category icon.
        val fromBase64 = MapMarkerHelper.createMarkerOptions(driver(position, Base64.encodeToString(png, Base64.DEFAULT), CityPrefs.IconResource.CAR), app)!!
        val bitmap = iconOf(fromBase64) as Bitmap
        assertEquals(3 to 2, bitmap.width to bitmap.height)
        assertEquals(position, fromBase64.position)
        assertEquals(app.getString(R.string.main_driver_avaliable), fromBase64.title)
        // The marker is expected to be non-draggable and effectively unrotated.
        assertTrue(!fromBase64.isDraggable && fromBase64.rotation < 1f)

        assertEquals(R.drawable.mark_moto, iconOf(MapMarkerHelper.createMarkerOptions(driver(position, null, CityPrefs.IconResource.MOTORCYCLE), app)!!))
        val categoryIcon = app.getAppConfigCloud().category.iconRes
        assertEquals(categoryIcon, iconOf(MapMarkerHelper.createMarkerOptions(driver(position, null, null), app)!!))
    }

    @Test
    fun animatorAndMarkerAnimation() {
        val animator = MapMarkerHelper.createAnimator()
        // The animator runs for 4000 ms and moves linearly from 0 to 100: at 1000 ms its value is
        // 25, and at 4000 ms it is 100.
        assertEquals(4000L, animator.duration)
        animator.currentPlayTime = 1000
        assertEquals(25, animator.animatedValue)
        animator.currentPlayTime = 4000
        assertEquals(100, animator.animatedValue)

        val positions = mutableListOf(LatLng(0.0, 170.0))
        // The proxy delegate appends each setPosition argument to positions and answers
        // getPosition with the last one. All other calls return null.
        val marker = Marker(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(zzt::class.java)) { _, m, args ->
            when (m.name) { "setPosition" -> { positions += args[0] as LatLng; null }; "getPosition" -> positions.last(); else -> null }
        } as zzt)
        MapMarkerHelper.animateMarker(marker, LatLng(10.0, -170.0), 1000)
        // 70 steps of 16 ms come to 1120 ms, past the 1000 ms duration, so the final position has
        // been set.
        for (i in 0 until 70) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        assertLatLng(10.0, -170.0, positions.last())
        // Every recorded longitude stays at or beyond ±170, so the marker crossed the antimeridian
        // rather than sweeping back through 0.
        assertTrue(positions.size > 3 && positions.all { Math.abs(it.longitude) >= 170.0 })
    }

    /**
     * Because of the proxy factory, unwrapping yields the icon's source: a Bitmap for Base64 icons
     * and a resource id otherwise.
     */
    private fun iconOf(options: MarkerOptions): Any? = ObjectWrapper.unwrap<Any>(options.icon.zzb())

    private fun driver(at: LatLng, base64: String?, icon: CityPrefs.IconResource?) = CityPrefs.Driver("d1", at.latitude, at.longitude, base64, icon)

    private fun assertLatLng(lat: Double, lng: Double, actual: LatLng) {
        assertEquals(lat, actual.latitude, 1e-9)
        assertEquals(lng, actual.longitude, 1e-9)
    }
}
