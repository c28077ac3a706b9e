// Stand-in for the host IDE's debugger framework: a named value, the tree nodes it fills, and
// where it navigates.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import javax.swing.Icon

/**
 * Here computeChildren and computeSourcePosition are abstract; the platform's XValue gives
 * defaults of no children and a null position.
 */
abstract class XNamedValue(val name: String) {
    abstract fun computePresentation(node: XValueNode, place: XValuePlace)
    abstract fun computeChildren(node: XCompositeNode)
    abstract fun computeSourcePosition(navigatable: XNavigatable)
}

class XValueChildrenList {
    val values = ArrayList<XNamedValue>()

    fun add(value: XNamedValue) {
        values += value
    }
}

interface XCompositeNode {
    val isObsolete: Boolean
    fun addChildren(children: XValueChildrenList, last: Boolean)
    fun setErrorMessage(errorMessage: String)
}

interface XValueNode {
    fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)
}

fun interface XNavigatable {
    fun setSourcePosition(sourcePosition: XSourcePosition?)
}

enum class XValuePlace { TREE }
