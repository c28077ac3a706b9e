// Stand-in for the IDE's front end: the virtual file of a path.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

fun String.toVirtualFile(refresh: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(this)
