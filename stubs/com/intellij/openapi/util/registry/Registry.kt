// Stand-in for the host IDE's registry: each key is read from the system property of its name.
package com.intellij.openapi.util.registry

object Registry {
    @JvmStatic
    @JvmOverloads
    fun `is`(key: String, defaultValue: Boolean = false): Boolean =
        System.getProperty(key)?.toBooleanStrictOrNull() ?: defaultValue
}
