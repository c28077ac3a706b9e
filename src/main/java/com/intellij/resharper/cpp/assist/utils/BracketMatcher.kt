package com.intellij.resharper.cpp.assist.utils

import com.intellij.psi.tree.IElementType
import com.intellij.resharper.cpp.lexer.CachingLexer

/**
 * A stack of the open bracket pairs met while walking tokens. Walking backward, a closing bracket
 * is pushed and its opening one pops it; [findMatchingBracket] walks forward from an opening one.
 */
open class BracketMatcher(private val pairs: Array<Pair<IElementType, IElementType>>) {
  private val stack = ArrayDeque<IElementType>()

  val isStackEmpty: Boolean get() = stack.isEmpty()

  /** A token no bracket pair can span, which ends any walk. */
  protected open fun isStopper(type: IElementType): Boolean = false

  /**
   * One step of the backward walk. False for a stopper, or an opening bracket that is not the
   * partner of the last closing one pushed.
   */
  fun proceedStack(type: IElementType): Boolean {
    if (isStopper(type)) return false
    if (pairs.any { it.second == type }) {
      stack.addLast(type)
      return true
    }
    val pair = pairs.firstOrNull { it.first == type } ?: return true
    if (stack.lastOrNull() != pair.second) return false
    stack.removeLast()
    return true
  }

  /**
   * Walks forward from the opening bracket at the lexer and returns the start of its closing
   * bracket, or null when a bracket of another kind, a stopper or the end comes first. The lexer is
   * restored.
   */
  fun findMatchingBracket(lexer: CachingLexer): Int? {
    val position = lexer.currentPosition
    val open = ArrayDeque<IElementType>()
    try {
      while (true) {
        val type = lexer.tokenType ?: return null
        if (isStopper(type)) return null
        val opening = pairs.firstOrNull { it.first == type }
        if (opening != null) {
          open.addLast(opening.second)
        } else if (pairs.any { it.second == type }) {
          if (open.removeLastOrNull() != type) return null
          if (open.isEmpty()) return lexer.tokenStart
        }
        lexer.advance()
      }
    } finally {
      lexer.restore(position)
    }
  }
}
