package com.jetbrains.cidr.xcode.model

import java.io.File

/** The synchronized folders of a project by their paths. */
class SynchronizedRootsTree {
    private val roots = HashMap<String, MutableList<PBXFileSystemSynchronizedRootGroup>>()

    fun registerRoot(path: String, root: PBXFileSystemSynchronizedRootGroup) {
        roots.getOrPut(path) { ArrayList() }.add(root)
    }

    fun unregisterRoot(path: String, root: PBXFileSystemSynchronizedRootGroup) {
        roots.computeIfPresent(path) { _, list -> list.apply { remove(root) }.takeIf { it.isNotEmpty() } }
    }

    /** The synchronized folder at [path], or else the nearest one that holds it. */
    fun getSynchronizedRoot(path: String): PBXFileSystemSynchronizedRootGroup? {
        var each: String? = path
        while (each != null) {
            roots[each]?.let { return it.first() }
            each = File(each).parent
        }
        return null
    }
}
