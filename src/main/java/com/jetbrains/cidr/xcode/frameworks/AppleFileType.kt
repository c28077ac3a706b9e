package com.jetbrains.cidr.xcode.frameworks

/** A file type as Xcode names it, such as sourcecode.swift, with the extensions of its files. */
class AppleFileType(val name: String, vararg val extensions: String) {
    override fun toString(): String = name
}
