package com.galnodor.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Loads images from the network, blocking the calling thread. */
class ImageLoader {

    /** The image at [url]; throws IOException when it cannot be loaded or decoded. */
    @Throws(IOException::class)
    fun loadBitmap(url: String): Bitmap {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.doInput = true
        try {
            connection.connect()
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Not an image: $url")
        } finally {
            connection.disconnect()
        }
    }
}
