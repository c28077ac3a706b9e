// Stand-in for the host IDE's token and node types.
package com.intellij.psi.tree

open class IElementType(val debugName: String) {
    override fun toString(): String = debugName
}
