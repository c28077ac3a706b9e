// Stand-in for the host IDE's icons: named icons with no image.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class NamedIcon(private val name: String) : Icon {
    /**
     * Paints nothing, unlike the host IDE's icons, which draw an image.
     */
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
}

object AllIcons {
    object Actions {
        val RestartDebugger: Icon = NamedIcon("RestartDebugger")
    }

    object Debugger {
        val Frame: Icon = NamedIcon("Frame")
        val Value: Icon = NamedIcon("Value")
        val Db_primitive: Icon = NamedIcon("Db_primitive")
        val EvaluationResult: Icon = NamedIcon("EvaluationResult")
    }
}
