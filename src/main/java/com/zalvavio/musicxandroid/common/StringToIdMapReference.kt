/*
 * Exposes Util's stringToIdMap as a mutable property reference bound to one Util instance. get and
 * set go straight to that instance's field, and name, owner and signature describe it for
 * reflection.
 */
package com.zalvavio.musicxandroid.common

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to stringToIdMap bound to the given Util; set casts to HashMap<String, Int>.
 */
internal class StringToIdMapReference(util: Util) : MutablePropertyReference0(util) {
    override fun get(): Any? {
        return (receiver as Util).stringToIdMap
    }

    /**
     * A value that is not a HashMap throws ClassCastException. Key and value types are not checked
     * at runtime.
     */
    override fun set(value: Any?) {
        (receiver as Util).stringToIdMap = value as HashMap<String, Int>
    }

    override val name: String
        get() = "stringToIdMap"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Util::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor of the getter: it takes no arguments and returns java.util.HashMap.
        return "getStringToIdMap()Ljava/util/HashMap;"
    }

}
