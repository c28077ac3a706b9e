package com.jetbrains.cidr.xcode.model

/**
 * The user's own part of a project, kept in its user data folder. No data of it is read or edited yet, so loading
 * it keeps nothing and it is never modified.
 */
class PBXUserFile(projectFile: PBXProjectFile) {
    fun load() {}
    fun finishLoading() {}
    fun lock() {}
    val isModified: Boolean get() = false
}
