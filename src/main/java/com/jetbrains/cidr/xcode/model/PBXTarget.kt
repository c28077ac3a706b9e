/*
 * Exposes a target's attributes on each read: its configurations through its configuration list,
 * its build phases, the references its sources phases compile, and its synchronized folders. A
 * native target also resolves the file reference of the product it builds.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

/** A target: what it builds, with which configurations and phases. */
open class PBXTarget(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    val name: String get() = getString("name", "")!!
    /**
     * Empty when the target has no configuration list.
     */
    val buildConfigurations: List<XCBuildConfiguration>
        get() = configurationList?.resolveList("buildConfigurations", XCBuildConfiguration::class.java).orEmpty()
    val buildPhases: List<PBXBuildPhase> get() = resolveList("buildPhases", PBXBuildPhase::class.java)

    /** The references that the target's sources phases compile. */
    val sources: List<PBXReference> get() = buildPhases.filter { it.isa == "PBXSourcesBuildPhase" }.flatMap { it.files }.mapNotNull { it.fileRef }

    /**
     * Entries that do not resolve to synchronized root groups are skipped.
     */
    val synchronizedGroups: List<PBXFileSystemSynchronizedRootGroup>
        get() = resolveList("fileSystemSynchronizedGroups", PBXFileSystemSynchronizedRootGroup::class.java)

    override val comment: String get() = name
}

class PBXNativeTarget(file: PBXProjectFile, attributes: Dictionary) : PBXTarget(file, attributes) {
    /**
     * Null when productReference is missing or does not point to a file reference.
     */
    val productReference: PBXFileReference? get() = resolveAttribute("productReference", PBXFileReference::class.java)
}
