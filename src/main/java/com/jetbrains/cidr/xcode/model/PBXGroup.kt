package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference

/** A group of references: physical when it has a folder of its own, logical when it has no path. */
class PBXGroup(file: PBXProjectFile, attributes: Dictionary) : PBXReference(file, attributes) {
    val children: List<PBXReference> get() = resolveList("children", PBXReference::class.java)
    val isPhysical: Boolean get() = path != null

    @Suppress("UNCHECKED_CAST")
    fun appendChild(child: ObjectReference) {
        (attributes.getOrPut("children") { ArrayList<Any>() } as MutableList<Any>).add(child)
    }
}
