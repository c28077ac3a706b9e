package com.intellij.platform.lsp.impl.navigation

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.psi.PsiElement
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Range

/** A reference whose targets a language server has already found. */
internal class LspResolvedSymbolReference(
  override val element: PsiElement,
  override val rangeInElement: TextRange,
  private val symbols: Collection<LspNavigatableSymbol>,
) : PsiSymbolReference {
  override fun resolveReference(): Collection<Symbol> = symbols
}

/** A place in a file that a language server pointed to. */
internal data class LspNavigatableSymbol(val file: VirtualFile, val range: Range) : Symbol

internal class LspServerAndLocationLinks(val lspServer: LspServerImpl, val locationLinks: List<LocationLink>)
