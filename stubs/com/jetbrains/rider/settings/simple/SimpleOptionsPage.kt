// Stand-in for the IDE's front end: an options page of the settings dialog; with no controls of its
// own it has nothing to modify, apply or reset.
package com.jetbrains.rider.settings.simple

open class SimpleOptionsPage(val name: String, val pageId: String) {
    open fun isModified(): Boolean = false
    open fun apply() {}
    open fun reset() {}
}
