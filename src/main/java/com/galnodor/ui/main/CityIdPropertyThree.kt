package com.galnodor.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Reads and writes pass straight through to cityId on the bound CityPrefs receiver.
 */
internal class CityIdPropertyThree(receiver: CityPrefs) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? = (receiver as CityPrefs).cityId

    public override fun set(`value`: Any?) {
        (receiver as CityPrefs).cityId = value as String?
    }

    public override val name: String get() = "cityId"

    public override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(CityPrefs::class.java)

    /**
     * Descriptor of the getter; a rename or type change of cityId must update it.
     */
    public override fun getSignature(): String = "getCityId()Ljava/lang/String;"
}
