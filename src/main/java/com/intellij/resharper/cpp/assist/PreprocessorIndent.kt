package com.intellij.resharper.cpp.assist

/**
 * How directive lines are indented: None puts them at column 0, LeaveAsIs keeps their indent,
 * Normal indents them like code.
 */
enum class PreprocessorIndent { None, LeaveAsIs, Normal }
