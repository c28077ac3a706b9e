package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference
import java.io.File

/** An object that names a file or folder by a path relative to its source tree. */
open class PBXReference(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    open val path: String? get() = getString("path")
    open val sourceTree: String? get() = getString("sourceTree")
    val fileName: String get() = path?.substringAfterLast('/') ?: getString("name", "")!!
    val displayName: String get() = getString("name") ?: path?.substringAfterLast('/') ?: ""
    open val isLinkedProject: Boolean get() = false
    open val isDirectoryRef: Boolean get() = false
    open val isAssetCatalog: Boolean get() = false

    override val comment: String? get() = displayName.ifEmpty { null }

    fun createReference(): ObjectReference = ObjectReference(id)

    /**
     * The full path: `<group>` is relative to the parent group's folder (the project's base folder for the main
     * group), `SOURCE_ROOT` to the base folder, `<absolute>` is the path itself, and any other source tree is a
     * build setting that [settingsProvider] (by default the project's) resolves.
     */
    @JvmOverloads
    fun resolvePath(settingsProvider: BuildSettingsProvider? = null): String? {
        val base = when (val tree = sourceTree) {
            "<group>" -> file.resolveParentObject(this)?.let { it.resolvePath(settingsProvider) ?: return null } ?: file.baseDir.path
            "<absolute>" -> return path
            "SOURCE_ROOT" -> file.baseDir.path
            null -> return null
            else -> (settingsProvider ?: file.buildSettingsProvider).resolveBuildSetting(tree) ?: return null
        }
        return path?.let { File(base, it).normalize().path } ?: base
    }

    @JvmOverloads
    fun findFile(settingsProvider: BuildSettingsProvider? = null): VirtualFile? =
        resolvePath(settingsProvider)?.let { LocalFileSystem.findFileByPath(it) }

    fun refreshAndFindFile(): VirtualFile? = resolvePath()?.let { StandardFileSystems.local().refreshAndFindFileByPath(it) }

    companion object {
        /** What a target builds for [ref]: its variant group when it is one localization of a file, else itself. */
        @JvmStatic
        fun effectiveTargetMember(ref: PBXReference): PBXReference =
            ref.file.resolveParentObject(ref)?.takeIf { it.isa == "PBXVariantGroup" } ?: ref
    }
}
