package com.galnodor.core

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import com.galnodor.passageiro.debug.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = PermissionManager(activity)
    private val location = listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    private var seen: Any? = null

    /** The permissions of a request made since the last call, or null. */
    private fun takeRequest(): List<String>? = shadowOf(activity).lastRequestedPermission?.takeIf { it !== seen }?.let {
        seen = it
        assertEquals(100, it.requestCode)
        it.requestedPermissions.toList()
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.also {
        assertTrue(it.isShowing)
        assertEquals(activity.getString(R.string.permission_location_warning_title), shadowOf(it).title)
        assertEquals(activity.getString(R.string.permission_location_warning_message), shadowOf(it).message)
    }

    @Test
    fun twoPlainRequestsThenTheSettingsDialog() {
        assertTrue(manager.isMissingPermission)
        manager.requestLocationPermissions()
        assertEquals(location, takeRequest())
        manager.requestLocationPermissions()
        assertEquals(location, takeRequest())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        manager.requestLocationPermissions()
        assertNull(takeRequest())
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertEquals(location, takeRequest())

        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        assertTrue(manager.isMissingPermission)
        shadowOf(activity.application).grantPermissions(ACCESS_COARSE_LOCATION)
        assertFalse(manager.isMissingPermission)
    }

    @Test
    fun rationaleDialogWhenTheLocationWasRefused() {
        // Approximate location granted, precise refused: only the precise one asks for a rationale.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        manager.requestLocationPermissions()
        assertNull(takeRequest())
        val dialog = latestDialog()!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(location, takeRequest())
        assertEquals(1, manager.requestCount)
    }
}
