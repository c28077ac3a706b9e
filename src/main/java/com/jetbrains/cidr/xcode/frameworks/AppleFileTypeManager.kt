/*
 * Maps file names to Xcode file types by extension, using a fixed table held in one
 * application-wide service.
 */
package com.jetbrains.cidr.xcode.frameworks

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class AppleFileTypeManager {
    private val types = listOf(
        AppleFileType("sourcecode.swift", "swift"),
        AppleFileType("sourcecode.c.c", "c"),
        AppleFileType("sourcecode.c.h", "h"),
        AppleFileType("sourcecode.c.objc", "m"),
        AppleFileType("sourcecode.cpp.objcpp", "mm"),
        AppleFileType("sourcecode.cpp.cpp", "cpp", "cc", "cxx"),
        AppleFileType("sourcecode.cpp.h", "hpp", "hh"),
        AppleFileType("sourcecode.metal", "metal"),
        AppleFileType("text.xcconfig", "xcconfig"),
        AppleFileType("wrapper.pb-project", "xcodeproj"),
        AppleFileType("folder.assetcatalog", "xcassets"),
    )

    fun findFileTypeByFilename(fileName: String): AppleFileType? {
        // Takes the text after the last dot, or an empty string when there is none; e.g.
        // Main.swift gives swift, and Makefile gives the empty string, which no type lists.
        val extension = fileName.substringAfterLast('.', "")
        // Matching is case-sensitive and the first type in table order wins, so main.SWIFT finds
        // nothing.
        return types.find { extension in it.extensions }
    }

    companion object {
        @JvmStatic
        fun getInstance(): AppleFileTypeManager = ApplicationManager.getApplication().service()
    }
}
