package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

/** A product of a Swift package that a target uses. */
class XCSwiftPackageProductDependency(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes)

/** A Swift package in a folder, relative to the project's base folder. */
class XCLocalSwiftPackageReference(file: PBXProjectFile, attributes: Dictionary) : PBXReference(file, attributes) {
    override val path: String? get() = getString("relativePath")
    override val sourceTree: String get() = "SOURCE_ROOT"
}

/** A Swift package at a repository; it has no path on disk. */
class XCRemoteSwiftPackageReference(file: PBXProjectFile, attributes: Dictionary) : PBXReference(file, attributes) {
    override val path: String? get() = null
    override val sourceTree: String? get() = null
}
