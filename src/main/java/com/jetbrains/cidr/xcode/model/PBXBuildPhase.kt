package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

/** A build phase of a target, such as Sources, with its build files. */
class PBXBuildPhase(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    val files: List<PBXBuildFile> get() = resolveList("files", PBXBuildFile::class.java)

    override val comment: String get() = getString("name") ?: isa.removePrefix("PBX").removeSuffix("BuildPhase")
}
