package com.jetbrains.cidr.xcode.frameworks.buildSystem

/** Gives the values of build settings. */
interface BuildSettingsProvider {
    /** The value of the build setting [name], with the settings it names expanded, or null when it has none. */
    fun resolveBuildSetting(name: String): String?
}
