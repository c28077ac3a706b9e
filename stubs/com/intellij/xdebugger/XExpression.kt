// Stand-in for the host IDE's debugger framework: an expression typed in an expression editor.
package com.intellij.xdebugger

class XExpression(val expression: String)
