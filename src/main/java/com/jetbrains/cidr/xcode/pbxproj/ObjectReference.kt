package com.jetbrains.cidr.xcode.pbxproj

/** An attribute value that points to another object of the project by its id. */
data class ObjectReference(val id: PbxId)
