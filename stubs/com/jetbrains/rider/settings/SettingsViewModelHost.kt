// Stand-in for the IDE's front end: a project's settings host, which opens the settings dialog (its
// transaction storage starts as a copy of the global storage) and reloads its pages.
package com.jetbrains.rider.settings

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rider.protocol.protocolHostOrFirstExistentForDefault

class SettingsViewModelHost(val project: Project) {
    class Dialog(val transactionStorage: IMutableViewableMap<KeyPathComponents, PredefinedValue>)
    class CurrentDialog(var valueOrNull: Dialog? = null)

    val currentDialog = CurrentDialog()
    val reloadedPages = ArrayList<String>()

    fun openDialog(): Dialog {
        val storage = ViewableMap<KeyPathComponents, PredefinedValue>()
        storage.putAll(project.protocolHostOrFirstExistentForDefault.protocol.settingsModel.lowPriorityProtocolStorage)
        currentInstance = this
        return Dialog(storage).also { currentDialog.valueOrNull = it }
    }

    fun closeDialog() {
        currentDialog.valueOrNull = null
    }

    fun reload(pageId: String) {
        reloadedPages += pageId
    }

    companion object {
        var currentInstance: SettingsViewModelHost? = null
    }
}
