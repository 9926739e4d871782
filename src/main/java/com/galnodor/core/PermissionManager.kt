/*
 * Requests fine and coarse location access for one activity, escalating as refusals repeat.
 * isMissingPermission reports whether either grant is absent. requestLocationPermissions uses
 * requestCount and the platform's rationale flags to choose an explanatory dialog, a direct system
 * prompt or a dialog that opens the app's settings page. Every request uses code 100, so results
 * reach the activity's onRequestPermissionsResult under that code.
 */
package com.galnodor.core

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.galnodor.passageiro.debug.R

class PermissionManager(private val activity:Activity){
    /**
     * Incremented before each system request and read only by requestLocationPermissions. Once it
     * reaches 2, that method switches to the settings path, and this class never resets it.
     */
    var requestCount = 0

    companion object {
        private const val TAG = "PermissionManager"
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 100
    }

    /**
     * True when either grant is missing. Fine location is checked first, and if it is absent the
     * coarse check is skipped.
     */
    val isMissingPermission: Boolean
        get() {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"isMissingPermission: true")
                return true
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"isMissingPermission: true")
                return true
            }
            return false
        }

    fun requestLocationPermissions(){
        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The non-short-circuit or evaluates every rationale check. Background location is only
        // queried on API 29 and later, where that permission exists.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) or
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) or
            (Build.VERSION.SDK_INT >=29 && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) ) {
            val alert = AlertDialog.Builder(activity,R.style.AlertDialogTheme)
                .setIcon(R.drawable.ic_error)
                .setTitle(R.string.permission_location_warning_title)
                .setMessage(R.string.permission_location_warning_message)
                .setCancelable(false)
                .setPositiveButton(R.string.master_ok) { dialog, which ->
                    requestCount++
                    ActivityCompat.requestPermissions(
                        activity,
                        locationPermissions,
                        REQUEST_ID_MULTIPLE_PERMISSIONS
                    )
                }
            alert.show()

        }else{
            // Without a rationale, the first two calls prompt directly: count 0 becomes 1, then 2.
            // A third call then falls to the settings dialog. Requests made from the rationale
            // dialog also raise the count.
            if(requestCount < 2){
                requestCount++
                ActivityCompat.requestPermissions(
                    activity,
                    locationPermissions,
                    REQUEST_ID_MULTIPLE_PERMISSIONS
                )
            }else{
                val alert = AlertDialog.Builder(activity,R.style.AlertDialogTheme)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.permission_location_warning_title)
                    .setMessage(R.string.permission_location_warning_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.master_ok) { dialog, which ->
                        val intent =  Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // Targets this app's own details page in system settings.
                        val uri = Uri.fromParts("package", activity.packageName, null)
                        intent.data = uri
                        activity.startActivity(intent)
                        // A request is also sent after launching settings, so the count keeps
                        // rising and later calls without a rationale show this dialog again.
                        requestCount++
                        ActivityCompat.requestPermissions(
                            activity,
                            locationPermissions,
                            REQUEST_ID_MULTIPLE_PERMISSIONS
                        )
                    }
                alert.show()}
        }
    }
}
