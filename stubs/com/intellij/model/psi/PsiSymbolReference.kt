// Stand-in for the host IDE's symbol references: a range in an element that resolves to symbols.
package com.intellij.model.psi

import com.intellij.model.Symbol
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface PsiSymbolReference {
    val element: PsiElement
    val rangeInElement: TextRange
    fun resolveReference(): Collection<Symbol>
}
