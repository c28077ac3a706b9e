/*
 * Checks that CppCodeFoldingSettings.instance shows its two options as labelled checkboxes with
 * their defaults, and that loadState copies another instance's flags into those checkboxes.
 */
package com.jetbrains.rider.cpp.configurations.folding

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CppCodeFoldingSettingsTest {
    @Test
    fun `folding options show on the folding page and come back through the state`() {
        val settings = CppCodeFoldingSettings.instance
        assertEquals(
            listOf("C++ multiline comments" to false, "C++ conditionally non-compiled code" to true),
            settings.checkBoxes.map { it.label to it.value })
        settings.loadState(CppCodeFoldingSettings().apply { collapseMultilineComments = true; collapseConditionallyNoncompiled = false })
        assertEquals(listOf(true, false), settings.getState().checkBoxes.map { it.value })
    }
}
