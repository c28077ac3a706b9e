/*
 * Reads the project object's attributes on demand. The targets and the main group resolve through
 * the file's objects, while the configurations and the default configuration name come from the
 * configuration list that the object points to.
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.xcode.Dictionary

/** The project object: its targets, its main group and its configurations. */
class PBXProject(file: PBXProjectFile, attributes: Dictionary) : PBXObject(file, attributes) {
    val targets: List<PBXTarget> get() = resolveList("targets", PBXTarget::class.java)
    val mainGroup: PBXGroup? get() = resolveAttribute("mainGroup", PBXGroup::class.java)
    /**
     * A missing or non-dictionary buildSettings gives a new empty Dictionary that is not stored in
     * the attributes.
     */
    val userBuildSettings: Dictionary get() = attributes["buildSettings"] as? Dictionary ?: Dictionary()
    val buildConfigurations: List<XCBuildConfiguration>
        get() = configurationList?.resolveList("buildConfigurations", XCBuildConfiguration::class.java).orEmpty()
    val defaultConfigurationName: String? get() = configurationList?.getString("defaultConfigurationName")

    override val comment: String get() = "Project object"
}
