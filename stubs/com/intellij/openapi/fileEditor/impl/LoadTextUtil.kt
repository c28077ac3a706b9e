// Stand-in for the host IDE's text loading: decodes a file's bytes in its charset, without a byte order mark.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

object LoadTextUtil {
    @JvmStatic
    fun getTextByBinaryPresentation(bytes: ByteArray, file: VirtualFile): CharSequence =
        String(bytes, file.charset).removePrefix("\uFEFF")
}
