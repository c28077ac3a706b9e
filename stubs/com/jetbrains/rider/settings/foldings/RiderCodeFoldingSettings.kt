// Stand-in for the host IDE's code-folding settings: each option is a check box on the code-folding
// page, holding its value.
package com.jetbrains.rider.settings.foldings

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class RiderCodeFoldingSettings {
    class FoldingCheckBox(val id: String, val label: String, var value: Boolean) : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            this.value = value
        }
    }

    val checkBoxes = ArrayList<FoldingCheckBox>()

    protected fun foldingCheckBox(id: String, label: String, default: Boolean) = FoldingCheckBox(id, label, default).also { checkBoxes += it }
}
