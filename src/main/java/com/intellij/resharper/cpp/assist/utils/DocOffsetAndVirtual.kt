/*
 * Pairs a document offset with a count of virtual columns past it.
 */
package com.intellij.resharper.cpp.assist.utils

data class DocOffsetAndVirtual(val offset: Int, val virtualDelta: Int)
