package com.jetbrains.cidr.xcode.model

import com.intellij.util.Function
import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference
import com.jetbrains.cidr.xcode.pbxproj.PbxId

/** An object of a project file, known by its id; its class is named by its isa attribute. */
open class PBXObject(file: PBXProjectFile, attributes: Dictionary) : PBXDictionary(file, attributes) {
    var id: PbxId = PbxId.NONE

    val isa: String get() = getString("isa", "")!!

    /** The comment written after the id where the object is named in the file. */
    open val comment: String? get() = null

    val debugString: String get() = "$isa $id $attributes"

    /** The object's configuration list, which holds its build configurations. */
    protected val configurationList: PBXObject? get() = resolveAttribute("buildConfigurationList", PBXObject::class.java)

    /** Points each reference to an id of [ids] at the id [converter] gives, or drops it when that is null. */
    fun convertReferences(ids: Set<PbxId>, converter: Function<PbxId, PbxId>) {
        convert(attributes, ids, converter)
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, ids: Set<PbxId>, converter: Function<PbxId, PbxId>): Any? = when (value) {
        is ObjectReference -> if (value.id in ids) converter.`fun`(value.id)?.let(::ObjectReference) else value
        is MutableMap<*, *> -> (value as MutableMap<Any?, Any?>).apply {
            replaceAll { _, v -> convert(v, ids, converter) }
            values.removeIf { it == null }
        }
        is MutableList<*> -> (value as MutableList<Any?>).apply {
            replaceAll { convert(it, ids, converter) }
            removeIf { it == null }
        }
        else -> value
    }

    override fun toString(): String = debugString
}
