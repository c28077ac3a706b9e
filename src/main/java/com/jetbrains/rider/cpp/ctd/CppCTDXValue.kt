/*
 * Shows one value from a stack frame model as a node in the platform debugger's variable tree. The
 * label, type and icon come straight from the value model. Children are fetched lazily through the
 * model's computeChildren call when the node is expanded. Each child is wrapped in a new instance
 * that shares the same lifetime and frame model, so deeper levels load the same way. Navigation
 * uses the value's own position and falls back to the frame's position.
 */
package com.jetbrains.rider.cpp.ctd

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XNavigatable
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.model.CppCTDComputeChildrenArg
import com.jetbrains.rider.model.CppCTDStackFrameModel
import com.jetbrains.rider.model.CppCTDValueModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.getInstance(CppCTDXValue::class.java)

class CppCTDXValue(private val lifetime: Lifetime, private val stackModel: CppCTDStackFrameModel, private val valueModel: CppCTDValueModel)
  : XNamedValue(valueModel.name) {
  override fun computePresentation(node: XValueNode, place: XValuePlace) {
    // hasChildren sets both the icon and the expandable flag, so a value with no children shows as
    // a leaf that is never asked to expand.
    val icon = if (valueModel.hasChildren) AllIcons.Debugger.Value else AllIcons.Debugger.Db_primitive
    node.setPresentation(icon, CppCTDXValuePresentation(valueModel.type, valueModel.value), valueModel.hasChildren)
  }

  override fun computeChildren(node: XCompositeNode) {
    // The request runs in a coroutine tied to the lifetime, so ending the lifetime cancels a fetch
    // that has not finished.
    lifetime.launch {
      withContext(Dispatchers.EDT) {
        val children = try {
          valueModel.computeChildren.startSuspending(CppCTDComputeChildrenArg())
        } catch (e: Exception) {
          LOG.warn("Failed to compute children for local ${valueModel.name}", e)
          node.setErrorMessage("Failed to compute children: ${e.message}")
          return@withContext
        }
        val list = XValueChildrenList()
        // Each child is cast to CppCTDValueModel, so a child of any other type would throw here.
        children.forEach { list.add(CppCTDXValue(lifetime, stackModel, it as CppCTDValueModel)) }
        // Passing true marks this batch as the last one, so the node stops waiting for more
        // children.
        node.addChildren(list, true)
      }
    }
  }

  override fun computeSourcePosition(navigatable: XNavigatable) {
    navigatable.setSourcePosition(valuePosition ?: stackModel.sourcePosition?.toXSourcePosition())
  }

  val valuePosition: XSourcePosition?
    get() {
      return valueModel.position?.toXSourcePosition()
    }
}
