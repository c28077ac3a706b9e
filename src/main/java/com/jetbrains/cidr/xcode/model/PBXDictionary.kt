package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.InvalidSpecException
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference

/** A dictionary of a project file whose values may point to the file's objects. */
open class PBXDictionary(val file: PBXProjectFile, val attributes: Dictionary) {
    fun values(): Collection<Any?> = attributes.values

    /** The attribute [name] when it is a [clazz], else null. */
    fun <T> getAttribute(name: String, clazz: Class<T>): T? = attributes[name]?.takeIf(clazz::isInstance)?.let(clazz::cast)

    @JvmOverloads
    fun getString(name: String, defaultValue: String? = null): String? = attributes[name] as? String ?: defaultValue

    fun <T : PBXObject> resolveAttribute(name: String, clazz: Class<T>): T? = resolve(attributes[name], clazz)

    fun <T : PBXObject> resolveNotNullAttribute(name: String, clazz: Class<T>): T =
        resolveAttribute(name, clazz) ?: throw InvalidSpecException("No ${clazz.simpleName} at $name")

    /** The objects of the list [name] that are [clazz] instances, in order. */
    fun <T : PBXObject> resolveList(name: String, clazz: Class<T>): List<T> =
        (attributes[name] as? List<*>).orEmpty().mapNotNull { resolve(it, clazz) }

    private fun <T : PBXObject> resolve(value: Any?, clazz: Class<T>): T? =
        (value as? ObjectReference)?.let { file.findById(it.id) }?.takeIf(clazz::isInstance)?.let(clazz::cast)
}
