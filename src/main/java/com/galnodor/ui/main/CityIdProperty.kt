/*
 * Exposes the cityId property of one CityPrefs instance as a bound, mutable Kotlin property
 * reference. get and set forward to that receiver, and name, owner and signature describe the
 * property for reflection.
 */
package com.galnodor.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CityIdProperty(receiver: CityPrefs) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? = (receiver as CityPrefs).cityId

    public override fun set(`value`: Any?) {
        (receiver as CityPrefs).cityId = value as String?
    }

    public override val name: String get() = "cityId"

    public override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(CityPrefs::class.java)

    public override fun getSignature(): String = "getCityId()Ljava/lang/String;"
}
