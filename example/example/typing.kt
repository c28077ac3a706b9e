// The example's typing assist commands: the host's part for a typed key, Backspace, Enter and a
// re-indent, over a C++ file whose caret (and selection) are marked.
package example

import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtilEx
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.resharper.cpp.assist.CPP_FRONTEND_TYPING_ASSIST_REGISTRY_KEY
import com.intellij.resharper.cpp.assist.CppBackspaceHandler
import com.intellij.resharper.cpp.assist.CppBraceHandler
import com.intellij.resharper.cpp.assist.CppDummyFormatterContext
import com.intellij.resharper.cpp.assist.CppTypedHandlerDelegate
import com.intellij.resharper.cpp.assist.isCppFrontendTypingAssistEnabled
import com.intellij.resharper.cpp.assist.utils.CppTypingAssistOptionsProvider
import com.intellij.resharper.cpp.assist.utils.TypingAssistOptionsProvider
import com.jetbrains.rider.editors.getPsiFile
import java.io.File

private val MARKERS = Regex("<caret>|</?selection>")

/** Opens the file in an editor of a new project, the markers taken out and put on the caret. */
fun openMarkedEditor(path: String): Editor {
    // The user has turned typing assist on, unless the registry key is given.
    if (System.getProperty(CPP_FRONTEND_TYPING_ASSIST_REGISTRY_KEY) == null) System.setProperty(CPP_FRONTEND_TYPING_ASSIST_REGISTRY_KEY, "true")
    val raw = File(path).readText()
    val text = StringBuilder()
    val marks = HashMap<String, Int>()
    var last = 0
    for (m in MARKERS.findAll(raw)) {
        text.append(raw, last, m.range.first)
        marks[m.value] = text.length
        last = m.range.last + 1
    }
    text.append(raw, last, raw.length)
    val editor = Editor(DocumentImpl(text), Project("example"), LocalFileSystem.findFileByPath(path))
    editor.caretModel.moveToOffset(marks["<caret>"] ?: marks["</selection>"] ?: 0)
    if (marks["<selection>"] != null) editor.selectionModel.setSelection(marks["<selection>"]!!, marks["</selection>"]!!)
    return editor
}

/** The text as the user sees it: the caret (after any virtual space) and the selection marked. */
fun markedText(editor: Editor): String {
    val caret = editor.caretModel.primaryCaret
    val marks = sortedMapOf(caret.offset to "${" ".repeat(caret.virtualColumns)}<caret>")
    if (editor.selectionModel.hasSelection()) {
        marks[editor.selectionModel.selectionStart] = "<selection>" + (marks[editor.selectionModel.selectionStart] ?: "")
        marks[editor.selectionModel.selectionEnd] = (marks[editor.selectionModel.selectionEnd] ?: "") + "</selection>"
    }
    val text = StringBuilder(editor.document.text)
    for ((offset, mark) in marks.entries.reversed()) text.insert(offset, mark)
    return text.toString()
}

private fun options(editor: Editor) = TypingAssistOptionsProvider.getInstance(editor.project!!) as CppTypingAssistOptionsProvider

/** type FILE CHAR: CHAR is one character, or dquote / squote. */
fun typeCommand(args: List<String>) {
    val editor = openMarkedEditor(args[0])
    val c = when (args[1]) { "dquote" -> '"'; "squote" -> '\''; else -> args[1].single() }
    if (CppTypedHandlerDelegate().beforeSelectionRemoved(c, editor.project!!, editor, editor.getPsiFile()!!) != TypedHandlerDelegate.Result.STOP) {
        EditorModificationUtilEx.deleteSelectedText(editor)
        val offset = editor.caretModel.offset
        editor.document.insertString(offset, c.toString())
        editor.caretModel.moveToOffset(offset + 1)
    }
    println(markedText(editor))
}

/** The host's own Backspace: deletes the selection or the character before the caret. */
object PlainBackspaceHandler : EditorActionHandler() {
    override fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        if (editor.selectionModel.hasSelection()) return EditorModificationUtilEx.deleteSelectedText(editor)
        val offset = editor.caretModel.offset
        if (offset == 0) return
        editor.document.deleteString(offset - 1, offset)
        editor.caretModel.moveToOffset(offset - 1)
    }
}

/** backspace FILE [off|indent|autoindent]: the smart Backspace mode, AUTOINDENT by default. */
fun backspaceCommand(args: List<String>) {
    val editor = openMarkedEditor(args[0])
    args.getOrNull(1)?.let { options(editor).smartBackspaceMode = SmartBackspaceMode.valueOf(it.uppercase()) }
    CppBackspaceHandler(PlainBackspaceHandler).execute(editor, editor.caretModel.currentCaret, null)
    println(markedText(editor))
}

private fun assistApplies(editor: Editor) =
    isCppFrontendTypingAssistEnabled() && TypingAssistOptionsProvider.getInstance(editor.project!!).isApplicable(editor.getPsiFile()!!)

/** enter FILE */
fun enterCommand(args: List<String>) {
    val editor = openMarkedEditor(args[0])
    EditorModificationUtilEx.deleteSelectedText(editor)
    val offset = editor.caretModel.offset
    if (!assistApplies(editor) || CppBraceHandler.formatLineIndent(CppDummyFormatterContext(editor), offset - 1) == null) {
        editor.document.insertString(offset, "\n")
        editor.caretModel.moveToOffset(offset + 1)
    }
    println(markedText(editor))
}

/** indent FILE: re-indents the non-blank lines of the selection, or the caret's line, as one edit. */
fun indentCommand(args: List<String>) {
    val editor = openMarkedEditor(args[0])
    val document = editor.document
    val selection = editor.selectionModel
    val lines = document.getLineNumber(selection.selectionStart)..document.getLineNumber(selection.selectionEnd)
    val caretLine = editor.caretModel.logicalPosition.line
    val caretFromText = document.text.substring(editor.caretModel.offset, document.getLineEndOffset(caretLine)).trimStart().length
    if (assistApplies(editor)) {
        val context = CppDummyFormatterContext(editor)
        context.defferModeIndentingMode = true
        for (line in lines) {
            if (line > 0 && document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).isNotBlank())
                CppBraceHandler.formatLineIndent(context, document.getLineStartOffset(line) - 1, insertNewLine = false)
        }
        context.defferModeIndentingMode = false
    }
    selection.setSelection(document.getLineStartOffset(lines.first), document.getLineEndOffset(lines.last))
    editor.caretModel.moveToOffset(document.getLineEndOffset(caretLine) - caretFromText)
    if (lines.first == lines.last) editor.caretModel.primaryCaret.removeSelection()
    println(markedText(editor))
}
