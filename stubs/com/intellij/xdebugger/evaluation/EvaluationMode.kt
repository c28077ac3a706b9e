// Stand-in for the host IDE's debugger framework: how an expression is evaluated.
package com.intellij.xdebugger.evaluation

enum class EvaluationMode { EXPRESSION }
