/*
 * Shows one frame of a CTD debug session by reading everything from a CppCTDStackFrameModel sent
 * over the protocol. The frame label is built from the model's styled text parts, then the file
 * name and line from getSourcePosition. Locals are fetched on request: computeChildren awaits the
 * model's computeLocals call under the frame's lifetime and wraps each result in a CppCTDXValue.
 * The source position comes from the model's SourcePositionBase through the toXSourcePosition
 * extension at the bottom.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.rd.ide.model.SourcePositionBase
import com.jetbrains.rd.ui.util.toSimpleTextAttributes
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdclient.highlighting.FrontendHighlighterAttributeCustomizer
import com.jetbrains.rdclient.util.idea.toVirtualFile
import com.jetbrains.rider.model.CppCTDStackFrameModel
import com.jetbrains.rider.model.CppCTDValueModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CppCTDStackFrame(private val lifetime: Lifetime, private val model: CppCTDStackFrameModel) : XStackFrame() {
    override fun customizePresentation(component: ColoredTextContainer) {
        component.icon = AllIcons.Debugger.Frame

        for (part in model.text.parts) {
            // A part's highlighter key is tried first; if the part has no key or the lookup gives
            // null, the part's own style is used instead.
            val attributes = part.textAttributesKey?.let { FrontendHighlighterAttributeCustomizer.getTextAttributes(it)}
                                ?.toSimpleTextAttributes() ?:
                                        part.toSimpleTextAttributes()

            component.append(part.text, attributes)
        }
        this.sourcePosition?.let { component.append( " (${it.file.name}:${it.line + 1})",  SimpleTextAttributes.GRAYED_ATTRIBUTES)}
    }

    override fun computeChildren(node: XCompositeNode) {
        // The debugger marks a node obsolete once its tree is discarded, so no protocol request is
        // made for it.
        if (node.isObsolete)
            return

        // The request runs as a coroutine tied to the frame's lifetime, and node updates happen on
        // the EDT.
        lifetime.launch {
            withContext(Dispatchers.EDT) {
                val list = XValueChildrenList()

                val locals = try
                                {    model.computeLocals.startSuspending(lifetime,Unit) }
                             catch(e: Exception)
                             {
                                    LOG.warn("Failed to compute locals", e)
                                    // On failure the node shows the error text and gets no
                                    // children, because the return leaves before addChildren.
                                    node.setErrorMessage("Failed to compute locals: ${e.message}")
                                    return@withContext
                             }

                for (local in locals) {
                    // This is checked again for each local, so a node discarded while results are
                    // handled gets nothing added.
                    if (node.isObsolete)
                        return@withContext

                    // Every local is cast to CppCTDValueModel; any other model type throws here.
                    list.add(CppCTDXValue(lifetime, model, local as CppCTDValueModel))
                }
                // Passing true marks this as the last batch, so the node stops waiting for more
                // children.
                node.addChildren(list,true)
            }
        }
    }

    override fun getSourcePosition(): XSourcePosition? =
            model.sourcePosition?.toXSourcePosition()

}

private val LOG = Logger.getInstance(CppCTDStackFrame::class.java)

// An offset of 0 means none was given, so the line is used instead
fun SourcePositionBase.toXSourcePosition(): XSourcePosition?
{
    // If the file name does not resolve to a virtual file, the frame has no source position.
    val file = filename.toVirtualFile(true) ?: return null
    return  if (offset != 0)
            XDebuggerUtil.getInstance().createPositionByOffset(file, offset)
            else
            XDebuggerUtil.getInstance().createPosition(file, line)
}
