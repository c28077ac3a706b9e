// Stand-in for the host IDE's file type.
package com.intellij.openapi.fileTypes

interface FileType {
    val name: String
    val defaultExtension: String
}
