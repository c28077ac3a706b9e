package com.jetbrains.cidr.xcode.model

/** What a (re)load of project files changed. */
class ProjectFilesChanges {
    private var buildSettingsChanged = false

    fun areBuildSettingsChanged(): Boolean = buildSettingsChanged

    fun addBuildSettingsChange(changed: Boolean) {
        buildSettingsChanged = buildSettingsChanged || changed
    }
}
