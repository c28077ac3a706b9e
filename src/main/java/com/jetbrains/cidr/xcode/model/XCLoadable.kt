package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

/** What the workspace loads from disk: load, check it can be used, then lock it against changes outside actions. */
interface XCLoadable {
    @Throws(IOException::class)
    fun load(changes: ProjectFilesChanges)

    @Throws(IncompatibleVersionException::class)
    fun checkCompatibility()

    fun lock()

    val loadableRootFile: VirtualFile
    val loadableDataFile: VirtualFile
}
