/*
 * Gets a reference's file type from the explicit type, then the last known type, then the type its
 * file name maps to, and derives from that type whether it is a linked project, a folder or an
 * asset catalog.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager

/** A reference to a file or folder, with its file type. */
class PBXFileReference(file: PBXProjectFile, attributes: Dictionary) : PBXReference(file, attributes) {
    /**
     * Null only when all three sources fail; the explicit type wins even when the last known type
     * differs.
     */
    val fileType: String?
        get() = getString("explicitFileType") ?: getString("lastKnownFileType")
                ?: AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName)?.name

    override val isLinkedProject: Boolean get() = fileType == "wrapper.pb-project"
    override val isDirectoryRef: Boolean get() = fileType == "folder"
    override val isAssetCatalog: Boolean get() = fileType == "folder.assetcatalog"
}
