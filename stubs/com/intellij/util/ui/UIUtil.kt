// Stand-in for the host IDE's UI utilities.
package com.intellij.util.ui

import java.awt.Component

object UIUtil {
    @JvmStatic
    fun uiParents(component: Component?, strict: Boolean): Iterable<Component> =
        generateSequence(if (strict) component?.parent else component) { it.parent }.asIterable()
}
