/*
 * Tests the C++ typing assist on in-memory editors: typed quotes and brackets, backspace, Enter
 * indentation, deferred re-indenting, caret moves past the line end and tab unindent. Texts mark
 * the caret with `|`. Each helper builds an editor from such a text, drives one handler, and
 * returns the text marked again at the caret's final offset. The init block sets the front-end
 * typing-assist property for every test instance.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.resharper.cpp.assist.utils.CppTypingAssistOptionsProvider
import com.intellij.resharper.cpp.assist.utils.DocOffsetAndVirtual
import com.intellij.resharper.cpp.assist.utils.TypingAssistOptionsProvider
import com.intellij.resharper.cpp.assist.utils.TypingAssistUtils
import com.intellij.resharper.cpp.assist.utils.moveTo
import com.intellij.resharper.cpp.lexer.CachingLexer
import com.intellij.resharper.cpp.lexer.CppLexer
import com.jetbrains.rider.editors.getPsiFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.CharBuffer

class CppTypingAssistTest {
    init {
        System.setProperty(CPP_FRONTEND_TYPING_ASSIST_REGISTRY_KEY, "true")
    }

    /** An editor on text whose caret is marked with `|`. */
    private fun editor(marked: String, document: (String) -> DocumentImpl = ::DocumentImpl): Editor {
        // The marker is removed before the document is built, so indexOf gives the caret offset in
        // the unmarked text; the marked text must therefore contain a `|`.
        val editor = Editor(document(marked.replace("|", "")), Project(), VirtualFile(File("test.cpp")))
        editor.caretModel.moveToOffset(marked.indexOf('|'))
        return editor
    }

    /**
     * Does the reverse of editor(): it puts the `|` back at the caret offset so results compare as
     * marked strings.
     */
    private fun Editor.marked(): String = StringBuilder(document.text).insert(caretModel.offset, '|').toString()

    /**
     * The cast assumes the project's provider is the C++ one, whose options the tests change
     * directly.
     */
    private fun options(editor: Editor) = TypingAssistOptionsProvider.getInstance(editor.project!!) as CppTypingAssistOptionsProvider

    /** The key typed as the host does it: the delegate first, then the plain insert. */
    private fun type(marked: String, c: Char, selection: IntRange? = null, document: (String) -> DocumentImpl = ::DocumentImpl): String {
        val editor = editor(marked, document)
        // The IntRange gives the selection's start and end offsets, so 4..7 on "s = abc;" selects
        // abc.
        selection?.let { editor.selectionModel.setSelection(it.first, it.last) }
        // Follows the host's order: unless the delegate returns STOP, the character is inserted at
        // the caret and the caret moves past it. A STOP leaves the delegate's own edit, such as
        // pairing or stepping over, as the whole result.
        if (CppTypedHandlerDelegate().beforeSelectionRemoved(c, editor.project!!, editor, editor.getPsiFile()!!) != Result.STOP) {
            val offset = editor.caretModel.offset
            editor.document.insertString(offset, c.toString())
            editor.caretModel.moveToOffset(offset + 1)
        }
        return editor.marked()
    }

    /**
     * Next handler given to CppBackspaceHandler. It deletes only the character before the caret,
     * so any larger change in a result comes from the C++ handler.
     */
    private object PlainBackspace : EditorActionHandler() {
        override fun execute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            editor.document.deleteString(editor.caretModel.offset - 1, editor.caretModel.offset)
        }
    }

    /**
     * Sets the smart-backspace mode and the code style's tab use before the handler runs, so each
     * call checks one combination.
     */
    private fun backspace(marked: String, mode: SmartBackspaceMode = SmartBackspaceMode.AUTOINDENT, tabs: Boolean = false): String {
        val editor = editor(marked)
        options(editor).smartBackspaceMode = mode
        CodeStyle.getSettings(editor).indentOptions.USE_TAB_CHARACTER = tabs
        CppBackspaceHandler(PlainBackspace).executeWriteAction(editor, editor.caretModel.currentCaret, null)
        return editor.marked()
    }

    private fun enter(marked: String): String {
        val editor = editor(marked)
        // Passes the offset before the caret with newline insertion left at its default. The
        // expected texts show the line break and the indent placed at the caret.
        CppBraceHandler.formatLineIndent(CppDummyFormatterContext(editor), editor.caretModel.offset - 1)
        return editor.marked()
    }

    /** Re-indents the given lines in deferred mode; returns the text and the number of document edits. */
    private fun reindent(text: String, lines: IntRange, configure: (CppTypingAssistOptionsProvider) -> Unit = {}): Pair<String, Long> {
        // The leading marker only puts the caret at offset 0, because editor() needs one.
        val editor = editor("|$text")
        configure(options(editor))
        val context = CppDummyFormatterContext(editor)
        // Deferred mode stays on while the lines are formatted. The deferred-mode test then
        // expects a modification stamp of 1, meaning one edit for all the lines.
        context.defferModeIndentingMode = true
        for (line in lines) CppBraceHandler.formatLineIndent(context, editor.document.getLineStartOffset(line) - 1, insertNewLine = false)
        context.defferModeIndentingMode = false
        return editor.document.text to (editor.document as DocumentImpl).modificationStamp
    }

    @Test
    fun `a typed quote is paired, stepped over, escaped, kept single after a digit, and surrounds a selection`() {
        assertEquals("f(\"|\")", type("f(|)", '"'))
        assertEquals("\"abc\"|", type("\"abc|\"", '"'))
        // After one backslash the typed quote is escaped and gets inserted. After two backslashes,
        // the backslashes pair up and the quote steps over the closing one.
        assertEquals("\"a\\\"|\"", type("\"a\\|\"", '"'))
        assertEquals("\"a\\\\\"|", type("\"a\\\\|\"", '"'))
        // After a digit a single quote acts as a digit separator, as in 1'000, so no closing quote
        // is added.
        assertEquals("x = 1'|;", type("x = 1|;", '\''))
        assertEquals("#include \"|\"", type("#include |", '"'))
        assertEquals("#include \"a.h\"|", type("#include \"a.h|\"", '"'))
        // With abc selected, the quote wraps the selection and the caret ends before the closing
        // quote.
        assertEquals("s = \"abc|\";", type("s = abc|;", '"', 4..7))
        // The host's document hands out its text as a CharSequence that is no String.
        val hostDocument = { text: String -> object : DocumentImpl(text) { override val immutableCharSequence: CharSequence get() = CharBuffer.wrap(this.text) } }
        assertEquals("x = u8\"|\"\n", type("x = u8|\n", '"', document = hostDocument))
    }

    @Test
    fun `a typed closing bracket steps over its own pair only`() {
        assertEquals("f(a)|", type("f(a|)", ')'))
        // Here the existing ) would close f( while g( is still open, so the typed one is inserted.
        // In the next case the brackets balance and the typed ) steps over.
        assertEquals("f(a, g(b)|)", type("f(a, g(b|)", ')'))
        assertEquals("f(g(b))|", type("f(g(b)|)", ')'))
        assertEquals("a[i]|", type("a[i|]", ']'))
        assertEquals("std::vector<int>|", type("std::vector<int|>", '>'))
        // The < before the semicolon is a comparison and does not open this >, so the typed one is
        // inserted instead of stepping over.
        assertEquals("x = a < b; c >|>", type("x = a < b; c |>", '>'))
        assertEquals("#include <a.h>|", type("#include <a.h|>", '>'))
    }

    @Test
    fun `a typed less-than gets its greater-than only where template arguments must follow`() {
        assertEquals("template<|>", type("template|", '<'))
        assertEquals("static_cast<|>", type("static_cast|", '<'))
        assertEquals("auto l = []<|>", type("auto l = []|", '<'))
        assertEquals("#include <|>", type("#include |", '<'))
        // After an ordinary expression, and with code right after the caret as in the next case,
        // no > is added.
        assertEquals("a <|", type("a |", '<'))
        assertEquals("template<| int", type("template| int", '<'))
    }

    @Test
    fun `a brace right after the #endif of a skipped branch is matched`() {
        val lexer = CachingLexer(CppLexer())
        val text = "{\n#if A\nx\n#else\ny\n#endif\n}"
        lexer.start(text)
        // Starting from the { at offset 0, the matching } is expected at the last character, just
        // after the #endif line that closes the #if/#else branches.
        assertEquals(text.length - 1, CppTypingAssistUtil.findMatchingRBrace(lexer))
        // Places the lexer on the closing brace so the backward search starts from it.
        lexer.findTokenAt(text.length - 1)
        assertEquals(0, CppTypingAssistUtil.findMatchingLBrace(lexer))
    }

    @Test
    fun `Backspace deletes an empty pair`() {
        for (pair in listOf("(|)", "[|]", "\"|\"", "'|'", "#include \"|\"", "#include <|>"))
            // The expected text drops the opener before the caret and the closer after it, so
            // "(|)" becomes "|". After #include, only the quotes or angle brackets go.
            assertEquals(pair.substringBefore('|').dropLast(1) + "|", backspace(pair), pair)
        // With text between the brackets, only the opener is deleted, by the plain handler.
        assertEquals("f|x)", backspace("f(|x)"))
        // A quote escaped by a backslash does not open a pair, so only that quote is deleted.
        assertEquals("f(\"\\|\")", backspace("f(\"\\\"|\")"))
    }

    @Test
    fun `Backspace in indentation moves to the right indent, joins lines, or removes one step`() {
        val body = "int f() {\n    int a;\n%s\n}"
        // In the default AUTOINDENT mode, eight spaces before return drop to the four that the
        // line above uses.
        assertEquals(body.format("    |return 0;"), backspace(body.format("        |return 0;")))
        // When the line is already at the right indent, the indent and the line break go together
        // and return joins onto the line above.
        assertEquals("int f() {\n    int a;|return 0;\n}", backspace(body.format("    |return 0;")))
        // Joining after a word keeps one space between the two tokens.
        assertEquals("int f() {\n    int |x;\n}", backspace("int f() {\n    int\n    |x;\n}"))
        // INDENT mode removes one indent step: six spaces become four.
        assertEquals(body.format("    |return 0;"), backspace(body.format("      |return 0;"), SmartBackspaceMode.INDENT))
        assertEquals(body.format("\t|return 0;"), backspace(body.format("\t\t|return 0;"), SmartBackspaceMode.INDENT, tabs = true))
        // With tabs on, two spaces after two tabs count as one step and are removed, leaving the
        // tabs.
        assertEquals(body.format("\t\t|return 0;"), backspace(body.format("\t\t  |return 0;"), SmartBackspaceMode.INDENT, tabs = true))
        // OFF hands the key to the plain handler, which deletes a single space.
        assertEquals(body.format(" |return 0;"), backspace(body.format("  |return 0;"), SmartBackspaceMode.OFF))
    }

    @Test
    fun `Enter indents the new line from the code before it`() {
        assertEquals("void f() {\n    |", enter("void f() {|"))
        assertEquals("int a = b +\n    |", enter("int a = b +|"))
        assertEquals("if (x)\n    |", enter("if (x)|"))
        assertEquals("void f() {\n    int a;\n    |\n}", enter("void f() {\n    int a;|\n}"))
        // With a } right after the caret, the new line takes the indent of the if line, so the
        // brace sits at four columns and not eight.
        assertEquals("void f() {\n    if (x) {\n    |}\n}", enter("void f() {\n    if (x) {|}\n}"))
        // The space before the caret is dropped, and the base-clause colon moves to a continuation
        // indent.
        assertEquals("class A\n    |: B", enter("class A |: B"))
        assertEquals("switch (x) {\n    case 1:\n        |", enter("switch (x) {\n    case 1:|"))
    }

    @Test
    fun `re-indenting lines in deferred mode places else, case labels and access specifiers, in one edit`() {
        val (text, edits) = reindent("void f() {\nif (x)\ng();\n      else\nh();\n}", 1..4)
        assertEquals("void f() {\n    if (x)\n        g();\n    else\n        h();\n}", text)
        assertEquals(1, edits)
        val switch = "switch (x) {\ncase 1:\nbreak;\ncase 2:\ncase 3:\nbreak;\n}"
        assertEquals("switch (x) {\n    case 1:\n        break;\n    case 2:\n    case 3:\n        break;\n}", reindent(switch, 1..5).first)
        // With indentCaseFromSwitch off, the case labels stay at column 0 and their statements go
        // one step in.
        assertEquals("switch (x) {\ncase 1:\n    break;\ncase 2:\ncase 3:\n    break;\n}", reindent(switch, 1..5) { it.indentCaseFromSwitch = false }.first)
        // The access specifier goes to column 0 and the member after it gets one indent step.
        assertEquals("class A {\npublic:\n    int a;\n};", reindent("class A {\n  public:\nint a;\n};", 1..2).first)
    }

    @Test
    fun `moving the caret past the line end fills spaces unless the editor has virtual space`() {
        for (virtualSpace in listOf(false, true)) {
            val editor = editor("a\n|")
            editor.settings.isVirtualSpace = virtualSpace
            // Offset 2 is the start of the empty second line, and the caret is sent four columns
            // past its end.
            editor.caretModel.moveTo(DocOffsetAndVirtual(2, 4))
            // Without virtual space, four spaces are inserted to reach the column. With virtual
            // space the text stays unchanged, and in both cases the caret reports column 4.
            assertEquals(if (virtualSpace) "a\n" else "a\n    ", editor.document.text)
            assertEquals(4, editor.caretModel.logicalPosition.column)
        }
    }

    @Test
    fun `a tab-indented line loses one tab stop on unindent`() {
        val editor = editor("\t\tx|")
        val options = CodeStyle.getSettings(editor).indentOptions.apply { USE_TAB_CHARACTER = true; INDENT_SIZE = 2 }
        // With tabs on, one of the two leading tabs is removed.
        TypingAssistUtils.decreaseIndentOnLineFromBlockSelection(options, "\t\t", editor, 0)
        assertEquals("\tx", editor.document.text)
        // With tabs off, the remaining tab is replaced by spaces, two of them here.
        TypingAssistUtils.decreaseIndentOnLineFromBlockSelection(options.apply { USE_TAB_CHARACTER = false }, "\t", editor, 0)
        assertEquals("  x", editor.document.text)
    }
}
