// The example's LSP command: Go to declaration / Go to type declaration through clangd.
package example

import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction
import com.intellij.codeInsight.navigation.actions.GotoTypeDeclarationAction
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.impl.LspServerManagerImpl
import com.intellij.platform.lsp.impl.navigation.LspNavigatableSymbol
import com.intellij.psi.PsiFile

/** The plug-in author's part: which files clangd serves and how to start it. */
class ClangdDescriptor(project: Project) : LspServerDescriptor(project, "clangd") {
    /**
     * The match is case-sensitive, so a file ending in ".CPP" is not served.
     */
    override fun isSupportedFile(file: VirtualFile) = file.extension in setOf("c", "cc", "cpp", "h", "hpp")
    /**
     * The command is only the executable name, with no arguments.
     */
    override fun createCommandLine() = listOf("clangd")
}

/** `lsp <file.cpp> <offset> [type|none]`: Go to declaration (type declaration; no action) at the offset. */
fun lspCommand(args: List<String>) {
    // A path that is not found stops the run with error().
    val file = LocalFileSystem.getInstance().findFileByPath(args[0]) ?: error("no such file: ${args[0]}")
    val offset = args[1].toInt()
    // The project is rooted at the file's folder.
    val project = Project("lsp", file.parent?.path)
    val document = FileDocumentManager.getInstance().getDocument(file)
    val psiFile = PsiFile(project, file, null, document)
    val manager = LspServerManagerImpl.getInstanceImpl(project)
    // The server is started and the file reported as opened before any navigation request is made.
    manager.ensureServerStarted(ClangdDescriptor(project))
    manager.fileOpened(file)
    try {
        val mode = args.getOrNull(2)
        // "none" skips the actions and asks the implicit reference providers directly; the first
        // non-null reference wins.
        val reference = if (mode == "none") {
            ImplicitReferenceProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getImplicitReference(psiFile, offset) }
        } else {
            // "type" selects Go to Type Declaration; any other value, or no third argument,
            // selects Go to Declaration.
            val action = if (mode == "type") GotoTypeDeclarationAction() else GotoDeclarationAction()
            ActionUtil.performActionDumbAwareWithCallbacks(action, AnActionEvent(psiFile, offset))
            // The reference is read back from the action after it was performed with the event at
            // the offset.
            action.reference
        }
        if (reference == null) {
            println("no reference")
            return
        }
        // The range's offsets are used unshifted to cut the reference's text out of the document.
        val range = reference.rangeInElement
        println("reference ${range.startOffset}..${range.endOffset} \"${document.getText(range)}\"")
        for (symbol in reference.resolveReference()) {
            val target = symbol as LspNavigatableSymbol
            println("  -> ${target.file.path}:${target.range.start.line + 1}:${target.range.start.character + 1}")
        }
    } finally {
        // The servers are stopped on every path, including the "no reference" return and
        // exceptions.
        manager.stopServers()
    }
}
