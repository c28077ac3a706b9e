/*
 * Tests how the LSP go-to actions turn server answers into symbol references. One test drives a
 * clangd descriptor on an example file. The others register a fake server that answers every
 * definition request with canned location links on a temporary file. goTo runs an action at an
 * offset and returns the reference it recorded, and targets reduces the resolved symbols to
 * zero-based (line, character) pairs. The manager's servers are stopped after each test.
 */
package com.intellij.platform.lsp.impl.navigation

import com.intellij.codeInsight.navigation.actions.GotoActionBase
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction
import com.intellij.codeInsight.navigation.actions.GotoTypeDeclarationAction
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.LspServerManagerImpl
import com.intellij.psi.PsiFile
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.CompletableFuture.completedFuture

class LspImplicitReferenceProviderTest {
  private val project = Project("test")
  private val manager = LspServerManagerImpl.getInstanceImpl(project)

  @AfterEach
  fun stop() = manager.stopServers()

  private fun psiFile(file: VirtualFile) = PsiFile(project, file, null, FileDocumentManager.getInstance().getDocument(file))

  /**
   * Runs the action through the dumb-aware path with an event at the offset, then reads the
   * reference the action kept, which is null when none was built.
   */
  private fun goTo(action: GotoActionBase, psiFile: PsiFile, offset: Int): PsiSymbolReference? {
    ActionUtil.performActionDumbAwareWithCallbacks(action, AnActionEvent(psiFile, offset))
    return action.reference
  }

  /**
   * Throws when the reference is null, and throws again if a resolved symbol is not an
   * LspNavigatableSymbol; otherwise each symbol maps to the start of its range.
   */
  private fun targets(reference: PsiSymbolReference?) =
    reference!!.resolveReference().map { (it as LspNavigatableSymbol).range.start.let { p -> p.line to p.character } }

  @Test
  fun `go to declaration and type declaration through clangd`() {
    val file = LocalFileSystem.getInstance().findFileByPath("example/data/lsp/shapes.cpp")!!
    val psiFile = psiFile(file)
    manager.ensureServerStarted(example.ClangdDescriptor(project))
    manager.fileOpened(file)
    assertEquals(listOf(5 to 4), targets(goTo(GotoDeclarationAction(), psiFile, 147)))
    assertEquals(listOf(0 to 7), targets(goTo(GotoTypeDeclarationAction(), psiFile, 152)))
    assertNull(goTo(GotoDeclarationAction(), psiFile, 175))
    // no goto action running
    assertNull(LspImplicitReferenceProvider().getImplicitReference(psiFile, 147))
  }

  // a server answering canned links, on a file "int a = 1;\nint b = a + a;\n" with the caret at 19 (1:8)
  private val file = File.createTempFile("links", ".cpp").apply { writeText("int a = 1;\nint b = a + a;\n"); deleteOnExit() }
  private val vFile = LocalFileSystem.getInstance().findFileByIoFile(file)!!
  private val uri = file.toURI().toString()

  /**
   * Answers initialize with the given capabilities and every definition request with the same
   * links, as the LocationLink side of the Either. Document notifications are ignored and no
   * workspace service is offered.
   */
  private class FakeServer(val links: List<LocationLink>, val caps: ServerCapabilities) : LanguageServer, TextDocumentService {
    override fun initialize(params: InitializeParams) = completedFuture(InitializeResult(caps))
    override fun shutdown() = completedFuture<Any>(null)
    override fun exit() {}
    override fun getTextDocumentService() = this
    override fun getWorkspaceService(): WorkspaceService? = null
    override fun didOpen(params: DidOpenTextDocumentParams) {}
    override fun didChange(params: DidChangeTextDocumentParams) {}
    override fun didClose(params: DidCloseTextDocumentParams) {}
    override fun didSave(params: DidSaveTextDocumentParams) {}
    override fun definition(params: DefinitionParams) =
      completedFuture(Either.forRight<MutableList<out Location>, MutableList<out LocationLink>>(links.toMutableList()))
  }

  /**
   * Clears the manager's servers so the new fake is the only one asked. It then registers a server
   * whose descriptor accepts every file, advertises the definition capability only when
   * definitionProvider is true, opens the temporary file and runs go-to-declaration at offset 19.
   */
  private fun reference(vararg links: LocationLink, definitionProvider: Boolean = true): PsiSymbolReference? {
    manager.servers.clear()
    val descriptor = object : LspServerDescriptor(project, "fake") {
      override fun isSupportedFile(file: VirtualFile) = true
      override fun createCommandLine() = emptyList<String>()
    }
    val server = LspServerImpl(descriptor)
    server.initialize(FakeServer(links.toList(), ServerCapabilities().apply { setDefinitionProvider(definitionProvider) }))
    manager.servers.add(server)
    manager.fileOpened(vFile)
    return goTo(GotoDeclarationAction(), psiFile(vFile), 19)
  }

  private fun link(origin: Pair<Int, Int>?, targetUri: String = uri, target: Int = 4) = Range(Position(0, target), Position(0, target + 1)).let {
    LocationLink(targetUri, it, it, origin?.let { (from, to) -> Range(Position(1, from), Position(1, to)) })
  }

  @Test
  fun `origin ranges and the caret`() {
    val reference = reference(link(4 to 8, target = 0), link(8 to 9, target = 4), link(8 to 13, target = 6))
    assertEquals(TextRange(19, 24), reference!!.rangeInElement)
    assertEquals(listOf(0 to 4, 0 to 6), targets(reference))
    // no range ends after the caret: the one ending at it is kept
    assertEquals(TextRange(15, 19), reference(link(4 to 8))!!.rangeInElement)
  }

  @Test
  fun `a link with no origin range is an empty range at the caret`() {
    // With no origin range, the reference covers the empty range 19..19 at the caret. In the next
    // assertion a link with origin 8..9 is also present, and only its target 0:6 is expected, so
    // the origin-less link is left out.
    val reference = reference(link(null))
    assertEquals(TextRange(19, 19), reference!!.rangeInElement)
    assertEquals(listOf(0 to 4), targets(reference))
    assertEquals(listOf(0 to 6), targets(reference(link(null), link(8 to 9, target = 6))))
  }

  @Test
  fun `a target the descriptor cannot map adds no symbol`() {
    // A lone link to a file that cannot be found gives no reference at all. Next to a mappable
    // link, its origin 8..13 still sets the range 19..24, while only the mappable target 0:4
    // resolves.
    assertNull(reference(link(8 to 9, targetUri = "file:///no/such/file.cpp")))
    val reference = reference(link(8 to 13, targetUri = "file:///no/such/file.cpp"), link(8 to 9))
    assertEquals(TextRange(19, 24), reference!!.rangeInElement)
    assertEquals(listOf(0 to 4), targets(reference))
  }

  @Test
  fun `a server without the capability is not asked`() {
    // With the definition capability off, no reference is expected even though the fake would
    // answer.
    assertNull(reference(link(8 to 9), definitionProvider = false))
  }
}
