/*
 * Holds a token's type, which may be null, together with its text.
 */
package com.intellij.resharper.cpp.assist

import com.intellij.psi.tree.IElementType

data class CppTokenData(val tokenType: IElementType?, val text: CharSequence)
