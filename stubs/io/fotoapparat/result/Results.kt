// Stand-in for the Fotoapparat camera library (io.fotoapparat): a taken picture and its pending result,
// delivered on the main thread.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class BitmapPhoto(@JvmField val bitmap: Bitmap, @JvmField val rotationDegrees: Int)

class PendingResult<T>(private val value: () -> T?) {
    /** Calls back on the main thread (under Robolectric: after the main looper runs). */
    fun whenAvailable(callback: (T?) -> Unit) {
        val result = value()
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}

class PhotoResult(private val photo: () -> BitmapPhoto?) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(photo)
}
