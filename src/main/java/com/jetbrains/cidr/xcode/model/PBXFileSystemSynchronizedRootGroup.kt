package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

/** A folder whose files all belong to the targets that name it, less the exceptions of its exception sets. */
class PBXFileSystemSynchronizedRootGroup(file: PBXProjectFile, attributes: Dictionary) : PBXReference(file, attributes) {
    val exceptionSets: List<PBXFileSystemSynchronizedBuildFileExceptionSet>
        get() = resolveList("exceptions", PBXFileSystemSynchronizedBuildFileExceptionSet::class.java)
}

/** Paths, relative to a synchronized folder, whose membership of [target] is the opposite of the folder's. */
class PBXFileSystemSynchronizedBuildFileExceptionSet(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    val target: PBXTarget? get() = resolveAttribute("target", PBXTarget::class.java)
    val membershipExceptions: List<String> get() = (attributes["membershipExceptions"] as? List<*>).orEmpty().filterIsInstance<String>()
}
