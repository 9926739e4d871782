package com.galnodor.ui.drivers

/** What the passenger can set about a driver. */
class DriverConfig {

    enum class Options {
        /** Add the driver to the client's favourite drivers. */
        FAVORITE,
        /** Never be served by this driver again (the client's black list). */
        BLOCK
    }
}
