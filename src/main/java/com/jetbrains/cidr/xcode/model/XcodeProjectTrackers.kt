package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker

/** Counters of the changes to a project's Xcode projects, for caches that depend on them. */
@Service(Service.Level.PROJECT)
class XcodeProjectTrackers {
    val projectsTracker = SimpleModificationTracker()
    val buildSettingsTracker = SimpleModificationTracker()
    val workspaceStateTracker = SimpleModificationTracker()
    val targetsTracker = SimpleModificationTracker()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): XcodeProjectTrackers = project.service()
    }
}
