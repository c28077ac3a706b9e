// Stand-in for the host IDE's container of coloured text fragments.
package com.intellij.ui

import javax.swing.Icon

interface ColoredTextContainer {
    var icon: Icon?
    fun append(fragment: String, attributes: SimpleTextAttributes)
}
