/*
 * Reads a build configuration's name and its own settings, and finds its base .xcconfig file so
 * those settings can be parsed. The nested reader is built anew on each call and rereads the file
 * each time its settings are asked for.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.Dictionary

/** A named build configuration, such as Debug: its own build settings over those of its base .xcconfig file. */
class XCBuildConfiguration(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    val name: String get() = getString("name", "")!!
    val declaredBuildSettingValues: Dictionary get() = attributes["buildSettings"] as? Dictionary ?: Dictionary()
    val baseConfigurationReference: PBXFileReference?
        get() = resolveAttribute("baseConfigurationReference", PBXFileReference::class.java)

    /**
     * With no base reference, or no file found on disk, the reader holds null and yields no
     * settings.
     */
    fun getXCConfigBuildSettingValuesProvider(): XCConfigFile = XCConfigFile(baseConfigurationReference?.findFile())

    override val comment: String get() = name

    /** An .xcconfig file: lines `NAME = value`, with `//` comments. */
    class XCConfigFile(private val file: VirtualFile?) {
        val declaredBuildSettingValues: Dictionary
            get() = Dictionary().also { settings ->
                val text = file?.let { LoadTextUtil.getTextByBinaryPresentation(it.contentsToByteArray(), it) } ?: ""
                for (line in text.lines()) {
                    // Everything from // onward is dropped first, so `OTHER = -lz // link` keeps
                    // `OTHER = -lz`.
                    val setting = line.substringBefore("//")
                    // Splits at the first `=` and trims both sides. A line with no `=` is skipped,
                    // and a later line with the same key overwrites an earlier one.
                    if ('=' in setting) settings[setting.substringBefore('=').trim()] = setting.substringAfter('=').trim()
                }
            }
    }
}
