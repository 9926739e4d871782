package com.galnodor.common

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether every one of the permissions is granted. */
fun hasPermissions(context: Context, activity: Activity, permissions: Array<String>): Boolean =
    permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Runs [block] on the main thread of an activity that is still alive (skipped once it is
 * finishing); for another context it runs at once.
 */
fun runWithContext(context: Context, block: () -> Unit) {
    if (context is Activity) {
        if (context.isFinishing || context.isDestroyed) return
        context.runOnUiThread(block)
    } else {
        block()
    }
}

/** Runs [block] on the main thread and returns its result. */
suspend fun <T> runOnMain(block: () -> T): T = withContext(Dispatchers.Main) { block() }

/** Decodes a Base64 image (a "data:...;base64," prefix is allowed). */
fun toBitmap(base64: String): Bitmap {
    val data = base64.substringAfter("base64,")
    val bytes = Base64.decode(data, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw IllegalArgumentException("Not an image")
}
