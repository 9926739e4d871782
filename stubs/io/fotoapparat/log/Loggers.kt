// Stand-in for the Fotoapparat camera library (io.fotoapparat): where the camera logs its steps.
package io.fotoapparat.log

import android.util.Log

fun interface Logger {
    fun log(message: String)
}

fun logcat(): Logger = Logger { Log.d("Fotoapparat", it) }

fun loggers(vararg loggers: Logger): Logger = Logger { message -> loggers.forEach { it.log(message) } }
