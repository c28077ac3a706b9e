/*
 * Holds the C++ folding switches as a persistent service stored in editor.codeinsight.xml. Each
 * property is bound through foldingCheckBox to an attribute id, a localized label and a default:
 * multiline comments default to off, and conditionally non-compiled code defaults to on. The
 * component hands itself out as its state, and loading copies the saved values onto this same
 * instance.
 */
package com.jetbrains.rider.cpp.configurations.folding

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.intellij.util.xmlb.XmlSerializerUtil
import com.jetbrains.rider.cpp.RiderCppCoreBundle
import com.jetbrains.rider.daemon.generated.ReSharperAttributesIds
import com.jetbrains.rider.settings.foldings.RiderCodeFoldingSettings

@State(
    name = "CppCodeFoldingSettings",
    storages = [Storage("editor.codeinsight.xml")]
)
class CppCodeFoldingSettings : RiderCodeFoldingSettings(), PersistentStateComponent<CppCodeFoldingSettings> {
    companion object {
        /**
         * Resolves the service on first access and reuses it afterwards.
         */
        val instance: CppCodeFoldingSettings by lazy { application.service<CppCodeFoldingSettings>() }
    }

    public var collapseMultilineComments: Boolean by foldingCheckBox(ReSharperAttributesIds.CPP_MULTILINE_COMMENTS_FOLDING, RiderCppCoreBundle.message("collapse.multiline.comments"), false)
    public var collapseConditionallyNoncompiled: Boolean by foldingCheckBox(ReSharperAttributesIds.CPP_CONDITIONALLY_NONCOMPILED_FOLDING, RiderCppCoreBundle.message("collapse.conditionally.non-compiled"), true)

    override fun getState(): CppCodeFoldingSettings {
        return this
    }

    override fun loadState(state: CppCodeFoldingSettings) {
        // Copies into the existing object so the registered service keeps its identity.
        XmlSerializerUtil.copyBean(state, this)
    }
}
