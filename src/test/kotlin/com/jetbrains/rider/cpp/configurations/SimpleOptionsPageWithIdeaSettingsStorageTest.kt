/*
 * Tests SimpleOptionsPageWithIdeaSettingsStorage, which compares the open settings dialog's
 * transaction storage with the protocol's low-priority storage. Only keys accepted by
 * isApplicableBackendSetting take part; here those are keys starting with "a/". apply copies
 * dialog values to the global storage, reset copies global values back into the dialog and reloads
 * the page, and with no dialog open the page reports no changes and copies nothing.
 */
package com.jetbrains.rider.cpp.configurations

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.BoolValue
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.NullValue
import com.jetbrains.rd.ide.model.StringValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.protocol.protocolHostOrFirstExistentForDefault
import com.jetbrains.rider.settings.SettingsViewModelHost
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SimpleOptionsPageWithIdeaSettingsStorageTest {
    private val project = Project("test")
    private val global = project.protocolHostOrFirstExistentForDefault.protocol.settingsModel.lowPriorityProtocolStorage
    private val host = SettingsViewModelHost(project)
    /**
     * Only keys under "a/" are compared and copied; the tests use "b/" keys for the rejected case.
     */
    private val page = object : SimpleOptionsPageWithIdeaSettingsStorage("Page", "page") {
        override fun isApplicableBackendSetting(key: String) = key.startsWith("a/")
    }

    private fun key(rawKey: String) = KeyPathComponents(rawKey)

    @Test
    fun `dialog changes are modified, applied to the global storage and reset back`() {
        global[key("a/x")] = StringValue("1")
        // Opening a dialog gives the transaction storage that the page compares against the global
        // storage.
        val dialog = host.openDialog().transactionStorage
        assertFalse(page.isModified())
        dialog[key("a/x")] = StringValue("2")
        assertTrue(page.isModified())
        page.apply()
        assertEquals(StringValue("2"), global[key("a/x")])
        assertFalse(page.isModified())
        dialog[key("a/x")] = StringValue("3")
        // reset overwrites the unapplied "3" with the applied "2" and asks the host to reload the
        // page by its id.
        page.reset()
        assertEquals(StringValue("2"), dialog[key("a/x")])
        assertEquals(listOf("page"), host.reloadedPages)
    }

    @Test
    fun `a key on one side only counts as null on the other`() {
        val dialog = host.openDialog().transactionStorage
        // A NullValue in the dialog and a key absent from the global storage count as equal, so
        // the page stays unmodified.
        dialog[key("a/gone")] = NullValue()
        assertFalse(page.isModified())
        dialog[key("a/new")] = BoolValue(true)
        assertTrue(page.isModified())
        page.apply()
        assertEquals(BoolValue(true), global[key("a/new")])
        // A key held only globally and another held only in the dialog both count as changes.
        global[key("a/backend")] = BoolValue(false)
        dialog[key("a/local")] = BoolValue(false)
        assertTrue(page.isModified())
        page.reset()
        assertEquals(BoolValue(false), dialog[key("a/backend")])
        // reset writes NullValue into a dialog key that is absent globally, rather than leaving
        // its old value.
        assertEquals(NullValue(), dialog[key("a/local")])
    }

    @Test
    fun `keys the page does not accept are neither compared nor copied`() {
        val dialog = host.openDialog().transactionStorage
        dialog[key("b/x")] = StringValue("1")
        assertFalse(page.isModified())
        page.apply()
        // Rejected keys are neither reported as changes nor copied in either direction.
        assertNull(global[key("b/x")])
        global[key("b/y")] = StringValue("2")
        page.reset()
        assertNull(dialog[key("b/y")])
    }

    @Test
    fun `with no dialog open nothing is modified or copied`() {
        // Clears the current host, so the page finds no dialog.
        SettingsViewModelHost.currentInstance = null
        global[key("a/x")] = StringValue("1")
        assertFalse(page.isModified())
        host.openDialog().transactionStorage[key("a/x")] = StringValue("2")
        // Once the dialog is closed, its changed value is no longer compared, and apply leaves the
        // global value at "1".
        host.closeDialog()
        assertFalse(page.isModified())
        page.apply()
        assertEquals(StringValue("1"), global[key("a/x")])
    }
}
