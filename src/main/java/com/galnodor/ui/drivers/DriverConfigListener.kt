/*
 * Declares the callback for anything that applies driver configuration options.
 */
package com.galnodor.ui.drivers

interface DriverConfigListener {
    fun applyConfig(config: DriverConfig.Options)
}
