package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** A container of Xcode data, such as a project: its base folder and its user and shared data folders. */
interface XCContainer {
    val containerBaseDir: File
    val userDataDir: File
    val sharedDataDir: File

    object Helper {
        @JvmStatic
        fun getUserDataDir(containerFile: VirtualFile): File =
            File(containerFile.path, "xcuserdata/${System.getProperty("user.name")}.xcuserdatad")

        @JvmStatic
        fun getSharedDataDir(containerFile: VirtualFile): File = File(containerFile.path, "xcshareddata")
    }
}
