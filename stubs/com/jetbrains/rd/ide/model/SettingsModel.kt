// Stand-in for the IDE's protocol model of backend settings: keys, values and the global storage.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap

data class KeyPathComponents(val rawKey: String) {
    override fun toString() = rawKey
}

abstract class PredefinedValue

class NullValue : PredefinedValue() {
    override fun equals(other: Any?) = other is NullValue
    override fun hashCode() = 0
    override fun toString() = "null"
}

data class BoolValue(val value: Boolean) : PredefinedValue() {
    override fun toString() = value.toString()
}

data class StringValue(val value: String) : PredefinedValue() {
    override fun toString() = value
}

class SettingsModel {
    val lowPriorityProtocolStorage: IMutableViewableMap<KeyPathComponents, PredefinedValue> = ViewableMap()
}

val Protocol.settingsModel: SettingsModel get() = getOrCreateExtension(SettingsModel::class.java, ::SettingsModel)
