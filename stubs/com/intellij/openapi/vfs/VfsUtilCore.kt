// Stand-in for the host IDE's virtual file helpers.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtilCore {
    /** Visits [file] and, unless told to skip them, its children depth-first, in name order. */
    @JvmStatic
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
        if (visitor.visitFileEx(file) == VirtualFileVisitor.CONTINUE && file.isDirectory) {
            file.children.forEach { visitChildrenRecursively(it, visitor) }
        }
    }

    /** The '/'-separated path of [file] below [ancestor], or null when it is not below it. */
    @JvmStatic
    fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
        if (file.path.startsWith(ancestor.path + "/")) file.path.substring(ancestor.path.length + 1) else null

    @JvmStatic
    fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
        var f: File? = if (strict) file.parentFile else file
        while (f != null) {
            if (f == ancestor) return true
            f = f.parentFile
        }
        return false
    }

    @JvmStatic
    fun virtualToIoFile(file: VirtualFile): File = File(file.path)
}
