// Stand-in for the host IDE's file path helpers.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
    @JvmStatic
    fun isAbsolute(path: String): Boolean = File(path).isAbsolute

    @JvmStatic
    fun pathsEqual(path1: String?, path2: String?): Boolean =
        path1 != null && path2 != null && File(path1).normalize() == File(path2).normalize()
}
