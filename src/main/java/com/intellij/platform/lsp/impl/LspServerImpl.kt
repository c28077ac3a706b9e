/*
 * Runs one language server process for a descriptor and speaks LSP to it through lsp4j over the
 * process's standard streams. start launches the command line, then initialize does the handshake
 * and stores the capabilities that the supports checks read; calls that reach the server need that
 * order. sendDidOpen announces a file once and remembers it, which is how the manager finds
 * servers holding a file. LspRequestExecutor then asks those servers for definitions and blocks on
 * each answer. stop ends the session, then the process, then the reader threads.
 */
package com.intellij.platform.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.util.getLspPosition
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A running language server, started from its descriptor's command line, spoken to over its standard streams. */
class LspServerImpl(val descriptor: LspServerDescriptor) {
  private var process: Process? = null
  /**
   * Set by initialize; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var languageServer: LanguageServer
  /**
   * Holds the default value until initialize stores the server's answer, so both supports checks
   * give false before then.
   */
  private var serverCapabilities = ServerCapabilities()
  private val openFiles = ConcurrentHashMap.newKeySet<VirtualFile>()
  private val executor = Executors.newCachedThreadPool()

  val requestExecutor = LspRequestExecutor()

  fun start() {
    val process = ProcessBuilder(descriptor.createCommandLine()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    this.process = process
    // The process's inputStream carries what the server writes, so it is the client's input;
    // LspClient receives the server's notifications.
    val launcher = LSPLauncher.createClientLauncher(LspClient, process.inputStream, process.outputStream, executor, null)
    launcher.startListening()
    initialize(launcher.remoteProxy)
  }

  internal fun initialize(server: LanguageServer) {
    languageServer = server
    val textDocumentCapabilities = TextDocumentClientCapabilities().apply {
      // linkSupport is true, so a server may answer with LocationLink lists; request also accepts
      // plain Location lists.
      definition = DefinitionCapabilities(false, true)
      typeDefinition = TypeDefinitionCapabilities(false, true)
    }
    val params = InitializeParams().apply {
      processId = ProcessHandle.current().pid().toInt()
      capabilities = ClientCapabilities(null, textDocumentCapabilities, null)
    }
    // Blocks until the server answers; initialized is sent only after that answer.
    serverCapabilities = server.initialize(params).get().capabilities
    server.initialized(InitializedParams())
  }

  fun isFileOpened(file: VirtualFile): Boolean = file in openFiles

  fun sendDidOpen(file: VirtualFile) {
    // add returns false for a file already announced, so each file gets one didOpen, always with
    // version 0.
    if (!openFiles.add(file)) return
    val text = FileDocumentManager.getInstance().getDocument(file).text
    languageServer.textDocumentService.didOpen(
      DidOpenTextDocumentParams(TextDocumentItem(descriptor.getFileUri(file), descriptor.getLanguageId(file), 0, text)))
  }

  fun supportsGotoDefinition(): Boolean = serverCapabilities.definitionProvider.isEnabled()

  fun supportsGotoTypeDefinition(): Boolean = serverCapabilities.typeDefinitionProvider.isEnabled()

  /**
   * Absent means unsupported; an options object (right) means supported; a boolean (left) stands
   * for itself, so Either.forLeft(false) gives false.
   */
  private fun Either<Boolean, *>?.isEnabled(): Boolean = this != null && (isRight || left)

  /**
   * The shutdown request goes before the exit notification; the process then gets up to 5 seconds
   * to end before it is destroyed.
   */
  fun stop() {
    languageServer.shutdown().get(5, TimeUnit.SECONDS)
    languageServer.exit()
    process?.waitFor(5, TimeUnit.SECONDS)
    process?.destroy()
    executor.shutdownNow()
  }

  inner class LspRequestExecutor {
    fun getElementDefinitions(file: VirtualFile, offset: Int): List<LocationLink> =
      request(file, offset) { id, position -> languageServer.textDocumentService.definition(DefinitionParams(id, position)) }

    fun getTypeDefinitions(file: VirtualFile, offset: Int): List<LocationLink> =
      request(file, offset) { id, position -> languageServer.textDocumentService.typeDefinition(TypeDefinitionParams(id, position)) }

    private fun request(
      file: VirtualFile,
      offset: Int,
      send: (TextDocumentIdentifier, Position) -> CompletableFuture<Either<MutableList<out Location>, MutableList<out LocationLink>>>,
    ): List<LocationLink> {
      // A file with no loaded document gives no targets.
      val document = FileDocumentManager.getInstance().getCachedDocument(file) ?: return emptyList()
      val result = send(TextDocumentIdentifier(descriptor.getFileUri(file)), getLspPosition(document, offset)).get() ?: return emptyList()
      // A Location answer has no origin range.
      return if (result.isLeft) result.left.map { LocationLink(it.uri, it.range, it.range) } else result.right
    }
  }

  private object LspClient : LanguageClient {
    override fun telemetryEvent(`object`: Any?) {}
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}
    override fun showMessage(messageParams: MessageParams?) {}
    override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem?> =
      CompletableFuture.completedFuture(null)
    override fun logMessage(message: MessageParams?) {}
  }
}
