/*
 * Exposes SpotlightHolder's spotlight property as a mutable property reference, reading and
 * writing it through the receiver cast to SpotlightHolder.
 */
package com.galnodor.common

import com.takusemba.spotlight.Spotlight
import kotlin.jvm.internal.MutablePropertyReference0

internal class SpotlightPropertyRef(receiver: SpotlightHolder) : MutablePropertyReference0(receiver) {
    override fun get() = (this.receiver as SpotlightHolder).spotlight
    /**
     * A value that is neither null nor a Spotlight throws ClassCastException here.
     */
    override fun set(value: Any?) {
        (this.receiver as SpotlightHolder).spotlight = value as Spotlight?
    }
    override val name: String get() = "spotlight"
    override fun getOwner() = SpotlightHolder::class
    override fun getSignature() = "getSpotlight()Lcom/takusemba/spotlight/Spotlight;"
}
