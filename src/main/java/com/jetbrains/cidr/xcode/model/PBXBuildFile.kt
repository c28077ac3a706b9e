package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference
import com.jetbrains.cidr.xcode.pbxproj.PbxId

/** A file of a build phase: a file reference, or a Swift package product. */
class PBXBuildFile(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    /** The id of the file reference, when it points to an object of the project. */
    val fileRefId: PbxId? get() = (attributes["fileRef"] as? ObjectReference)?.id
    val productRefId: PbxId? get() = (attributes["productRef"] as? ObjectReference)?.id
    val fileRef: PBXReference? get() = resolveAttribute("fileRef", PBXReference::class.java)

    /** What it builds and in which phase, such as `main.swift in Sources`. */
    override val comment: String?
        get() = (fileRef?.comment ?: resolveAttribute("productRef", PBXObject::class.java)?.getString("productName"))
            ?.let { name -> file.getTargetAndPhase(this)?.second?.let { "$name in ${it.comment}" } ?: name }
}
