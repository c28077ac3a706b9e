/*
 * Declares a file type named "C++" whose default extension is cpp.
 */
package com.jetbrains.rider.cpp.fileType

import com.intellij.openapi.fileTypes.FileType

object CppSourceFileType : FileType {
    override val name = "C++"
    override val defaultExtension = "cpp"
}
