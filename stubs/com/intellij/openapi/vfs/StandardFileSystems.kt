// Stand-in for the host IDE's registry of standard file systems.
package com.intellij.openapi.vfs

object StandardFileSystems {
    @JvmStatic
    fun local(): LocalFileSystem = LocalFileSystem
}
