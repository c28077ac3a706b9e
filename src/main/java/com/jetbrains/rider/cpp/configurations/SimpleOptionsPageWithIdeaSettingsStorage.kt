/*
 * Keeps an options page's dirty check, apply and reset in step with backend settings held in two
 * key-value storages: the open settings dialog's transaction storage and the project protocol's
 * low-priority storage. A subclass decides which raw keys belong to the page. The shared key
 * walker collects the union of those keys from both maps and hands each key to a lambda.
 * isModified compares the two values for each key, apply copies transaction values into the global
 * storage before the base apply, and reset copies global values back, reloads the page and then
 * runs the base reset.
 */
package com.jetbrains.rider.cpp.configurations

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.NullValue
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rider.protocol.protocolHostOrFirstExistentForDefault
import com.jetbrains.rider.settings.SettingsViewModelHost
import com.jetbrains.rider.settings.simple.SimpleOptionsPage

abstract class SimpleOptionsPageWithIdeaSettingsStorage(@NlsContexts.ConfigurableName name: String, pageId: String)
    : SimpleOptionsPage(name, pageId) {

    /**
     * Filters keys by their raw string in both storages; only keys that pass are compared or
     * copied.
     */
    abstract fun isApplicableBackendSetting(key: String): Boolean

    /**
     * Turns a missing entry into a NullValue, so comparisons and puts never see a null.
     */
    private fun PredefinedValue?.orNullValue(): PredefinedValue = this ?: NullValue()

    override fun isModified(): Boolean {
        if (super.isModified()) {
            return true
        }
        // Stops at the first key whose two values differ.
        return anyApplicableKeyMatches { key, transactionStorage, globalStorage ->
            globalStorage[key].orNullValue() != transactionStorage[key].orNullValue()
        }
    }

    override fun apply() {
        anyApplicableKeyMatches { key, transactionStorage, globalStorage ->
            globalStorage.put(key, transactionStorage[key].orNullValue())
            // Returning false keeps the walk going, so every applicable key is copied.
            false
        }
        super.apply()
    }

    override fun reset() {
        anyApplicableKeyMatches { key, transactionStorage, globalStorage ->
            transactionStorage.put(key, globalStorage[key].orNullValue())
            false
        }
        SettingsViewModelHost.currentInstance?.reload(pageId)
        super.reset()
    }

    // Runs the processor over the applicable keys of both storages until it returns true
    private fun anyApplicableKeyMatches(processor: (KeyPathComponents, IMutableViewableMap<KeyPathComponents, PredefinedValue>, IMutableViewableMap<KeyPathComponents, PredefinedValue>) -> Boolean): Boolean {
        val allSettingsKeys = HashSet<KeyPathComponents>()

        // Returns false when there is no settings host or no open dialog, so nothing is compared
        // or copied.
        val settings = SettingsViewModelHost.currentInstance ?: return false
        val transactionSettings = settings.currentDialog?.valueOrNull?.transactionStorage ?: return false
        val transactionSettingsKeys = transactionSettings.filterKeys { isApplicableBackendSetting(it.rawKey) }.keys
        allSettingsKeys.addAll(transactionSettingsKeys)

        val globalSettings = settings.project.protocolHostOrFirstExistentForDefault.protocol.settingsModel.lowPriorityProtocolStorage
        val globalSettingsKeys = globalSettings.filterKeys { isApplicableBackendSetting(it.rawKey) }.keys
        allSettingsKeys.addAll(globalSettingsKeys)

        // Keys come from a HashSet, so a key present in both maps is visited once, in no fixed
        // order.
        for (key in allSettingsKeys) {
            if (processor(key, transactionSettings, globalSettings))
                return true
        }
        return false
    }
}
