package com.intellij.resharper.cpp.assist.utils

/**
 * Where a '{' goes: at the end of the header line (with or without a space), on the next line, or on
 * the next line shifted by one step; with NEXT_LINE_SHIFTED_2 the block's content is shifted one
 * more step.
 */
enum class BraceFormatStyle { END_OF_LINE, END_OF_LINE_NO_SPACE, NEXT_LINE, NEXT_LINE_SHIFTED, NEXT_LINE_SHIFTED_2 }
