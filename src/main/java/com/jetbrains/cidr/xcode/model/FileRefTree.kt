package com.jetbrains.cidr.xcode.model

import com.intellij.util.SmartList

/** The project's references by their resolved paths, and how many times associated roots contribute each file. */
class FileRefTree {
    private val references = HashMap<String, MutableList<PBXReference>>()
    private val associatedFiles = HashMap<String, Int>()

    fun addReference(path: String, ref: PBXReference) {
        references.getOrPut(path) { SmartList() }.add(ref)
    }

    fun removeReference(path: String, ref: PBXReference) {
        references.computeIfPresent(path) { _, refs -> refs.apply { remove(ref) }.takeIf { it.isNotEmpty() } }
    }

    fun incAssociatedFiles(path: String) {
        associatedFiles.merge(path, 1, Int::plus)
    }

    fun decAssociatedFiles(path: String) {
        associatedFiles.computeIfPresent(path) { _, count -> (count - 1).takeIf { it > 0 } }
    }
}
