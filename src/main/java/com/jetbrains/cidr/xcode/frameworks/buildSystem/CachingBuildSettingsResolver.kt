package com.jetbrains.cidr.xcode.frameworks.buildSystem

import com.intellij.openapi.project.Project
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers

/**
 * Resolves build settings as Xcode does, first found wins: the target's configuration, its .xcconfig, the project's
 * configuration of the same name, its .xcconfig, then the settings Xcode defines. `$(inherited)` takes the value of
 * the levels below; `$(NAME)` is the value of NAME. Values are kept until the configuration or the settings change.
 */
abstract class CachingBuildSettingsResolver(private val project: Project) : BuildSettingsProvider {
    @Volatile private var cache: Pair<List<Any?>, MutableMap<String, String?>>? = null

    protected abstract fun getProjectFile(): PBXProjectFile
    protected abstract fun getTarget(): PBXTarget?
    /** The configuration to resolve in; null for the target's, or else the project's, default one. */
    protected abstract fun getBuildConfiguration(): XCBuildConfiguration?
    protected abstract fun getSdk(): AppleSdk?
    protected abstract fun getArchitectures(): Set<ArchitectureValue>?
    /** Whether [getSdk] and [getArchitectures] stand in place of the settings SDKROOT and ARCHS. */
    protected abstract fun areSdkAndArchitectureOverridden(): Boolean

    override fun resolveBuildSetting(name: String): String? {
        val projectFile = getProjectFile()
        val projectObject = projectFile.projectObject
        val defaultName = projectObject.defaultConfigurationName
        val targetConfigs = getTarget()?.buildConfigurations.orEmpty()
        val config = getBuildConfiguration() ?: (targetConfigs.ifEmpty { projectObject.buildConfigurations }).let { configs ->
            configs.find { it.name == defaultName } ?: configs.firstOrNull()
        }
        val key = listOf(config, XcodeProjectTrackers.getInstance(project).buildSettingsTracker.modificationCount)
        val values = cache?.takeIf { it.first == key }?.second ?: HashMap<String, String?>().also { cache = key to it }
        if (name in values) return values[name]

        val levels = ArrayList<Map<String, Any?>>()
        for (each in listOfNotNull(config?.takeIf { it in targetConfigs }, projectObject.buildConfigurations.find { it.name == config?.name })) {
            levels += each.declaredBuildSettingValues
            levels += each.getXCConfigBuildSettingValuesProvider().declaredBuildSettingValues
        }
        val projectDir = projectFile.baseDir.path
        val overridden = areSdkAndArchitectureOverridden()
        levels += mapOf(
            "PROJECT_DIR" to projectDir, "SRCROOT" to projectDir, "SOURCE_ROOT" to projectDir,
            "PROJECT_NAME" to projectFile.name, "TARGET_NAME" to getTarget()?.name, "CONFIGURATION" to config?.name,
            "BUILD_DIR" to "$(PROJECT_DIR)/build", "BUILT_PRODUCTS_DIR" to "$(BUILD_DIR)/$(CONFIGURATION)",
            "DEVELOPER_DIR" to (System.getenv("DEVELOPER_DIR") ?: "/Applications/Xcode.app/Contents/Developer"),
        )
        val value = when {
            overridden && name == "SDKROOT" -> getSdk()?.homePath
            overridden && name == "ARCHS" -> getArchitectures()?.joinToString(" ") { it.name }
            else -> lookup(name, levels)?.let { expand(it) }
        }
        values[name] = value
        return value
    }

    private fun lookup(name: String, levels: List<Map<String, Any?>>): String? {
        for ((i, level) in levels.withIndex()) {
            val value = level[name] ?: continue
            val text = if (value is List<*>) value.joinToString(" ") else value.toString()
            return text.replace("$(inherited)", lookup(name, levels.subList(i + 1, levels.size)) ?: "").trim()
        }
        return null
    }

    private fun expand(value: String): String =
        Regex("""\$[({](\w+)[)}]""").replace(value) { resolveBuildSetting(it.groupValues[1]) ?: "" }
}
