/*
 * Supplies an implicit symbol reference for a whole PSI file while a Go to Declaration or Go to
 * Type Declaration action runs, resolving it through the LSP servers that have the file open.
 * getImplicitReference reads the running action class from the CurrentActionHolder service and
 * picks which request to send. resolveSymbolReference sends that request to each such server,
 * filters the returned location links around the caret offset, and merges their origin ranges into
 * one reference pointing at every resolvable target. Injected fragments and files with no cached
 * document get no reference.
 */
package com.intellij.platform.lsp.impl.navigation

import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction
import com.intellij.codeInsight.navigation.actions.GotoTypeDeclarationAction
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.LspServerManagerImpl
import com.intellij.platform.lsp.util.getOffsetInDocument
import com.intellij.platform.lsp.util.getRangeInDocument
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.LocationLink

internal class LspImplicitReferenceProvider : ImplicitReferenceProvider {

  override fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference? {
    val psiFile = element as? PsiFile ?: return null
    val file = psiFile.virtualFile ?: return null

    // injected fragments are not handled
    if (file is VirtualFileWindow) return null

    // When no action is recorded in the holder, no reference is offered, so this provider does
    // nothing outside those navigation actions.
    val actionClass = ApplicationManager.getApplication().service<CurrentActionHolder>().currentActionClass ?: return null
    return when {
      // A branch matches when the recorded class is the action class itself or one of its
      // supertypes.
      actionClass.isAssignableFrom(GotoDeclarationAction::class.java) -> resolveSymbolReference(psiFile, offsetInElement, ::requestElementDefinitions)
      actionClass.isAssignableFrom(GotoTypeDeclarationAction::class.java) -> resolveSymbolReference(psiFile, offsetInElement, ::requestTypeDefinitions)
      else -> null
    }
  }

  private fun resolveSymbolReference(
    psiFile: PsiFile,
    offset: Int,
    sendRequest: (LspServerImpl, VirtualFile, Int) -> List<LocationLink>,
  ): LspResolvedSymbolReference? {
    val file = psiFile.virtualFile ?: return null
    val document = FileDocumentManager.getInstance().getCachedDocument(file) ?: return null

    // Servers that return no links are dropped here, so each entry carries at least one link.
    val serverLinks = LspServerManagerImpl.getInstanceImpl(psiFile.project)
      .getServersWithThisFileOpen(file)
      .mapNotNull { lspServer ->
        sendRequest(lspServer, file, offset).takeIf { it.isNotEmpty() }?.let {
          LspServerAndLocationLinks(lspServer, it)
        }
      }
    if (serverLinks.isEmpty()) return null

    // For example, with the caret at offset 10, a link whose origin ends at 15 makes this true,
    // and a link whose origin is 5..10 is then skipped below. Links without an origin range count
    // as the empty range at the caret, so they are skipped too.
    val anyLinkAfterCaret = serverLinks.asSequence()
      .flatMap { it.locationLinks }
      .any { it.originSelectionRange?.end?.let { end -> getOffsetInDocument(document, end) }?.let { endOffset -> endOffset > offset } == true }

    var referenceRange: TextRange? = null
    var symbols = mutableListOf<LspNavigatableSymbol>()
    for (serverAndLinks in serverLinks) {
      for (link in serverAndLinks.locationLinks) {
        val linkOriginRange = link.originSelectionRange
        val linkOriginTextRange = if (linkOriginRange != null) {
          getRangeInDocument(document, linkOriginRange) ?: continue
        }
        else {
          TextRange(offset, offset)
        }

        if (anyLinkAfterCaret && linkOriginTextRange.endOffset <= offset) continue

        referenceRange = referenceRange?.union(linkOriginTextRange) ?: linkOriginTextRange

        val targetFile = serverAndLinks.lspServer.descriptor.findFileByUri(link.targetUri)
        if (targetFile != null) symbols.add(LspNavigatableSymbol(targetFile, link.targetSelectionRange))
      }
    }

    // Null when every link was skipped, or when no target URI mapped to a file even though origin
    // ranges were collected.
    return referenceRange?.let {
      if (symbols.isNotEmpty()) LspResolvedSymbolReference(psiFile, it, symbols) else null
    }
  }

  private fun requestElementDefinitions(lspServer: LspServerImpl, file: VirtualFile, offset: Int): List<LocationLink> {
    return if (!lspServer.supportsGotoDefinition() || !lspServer.descriptor.lspGoToDefinitionSupport) emptyList()
           else lspServer.requestExecutor.getElementDefinitions(file, offset)
  }

  private fun requestTypeDefinitions(lspServer: LspServerImpl, file: VirtualFile, offset: Int): List<LocationLink> {
    return if (!lspServer.supportsGotoTypeDefinition() || !lspServer.descriptor.lspGoToTypeDefinitionSupport) emptyList()
           else lspServer.requestExecutor.getTypeDefinitions(file, offset)
  }
}
