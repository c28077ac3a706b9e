// Stand-in for the host IDE's implicit reference extension: a reference at an offset that no element holds.
package com.intellij.model.psi

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

interface ImplicitReferenceProvider {
    fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference?

    companion object {
        val EP_NAME = ExtensionPointName<ImplicitReferenceProvider>("com.intellij.psi.implicitReferenceProvider")
    }
}
