/*
 * Keeps one loaded PBXProjectFile per .xcodeproj folder of a project, loading it on first request
 * and returning the same object afterwards. Loading reads the project file inside the folder,
 * checks and locks it, registers it, bumps the projects tracker and then loads linked projects
 * recursively.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.XCLog
import java.io.IOException

/** The Xcode projects loaded in a project, by their .xcodeproj folders. */
@Service(Service.Level.PROJECT)
class CoreXcodeWorkspace(private val project: Project) {
    private val projects = LinkedHashMap<VirtualFile, PBXProjectFile>()

    fun findProject(xcodeProjFile: VirtualFile?): PBXProjectFile? = projects[xcodeProjFile]

    fun ensureFilesWritable(vararg files: VirtualFile): Boolean = files.all { it.isWritable }

    /** Loads, checks and locks the project in [xcodeProjFile], then the projects it links to. */
    @Throws(IOException::class, IncompatibleVersionException::class)
    fun loadProject(xcodeProjFile: VirtualFile): PBXProjectFile {
        // The cache is checked before loading, and the entry is stored before linked projects
        // load, so a project that links back to this one gets the cached object instead of
        // recursing forever.
        projects[xcodeProjFile]?.let { return it }
        val pbxproj = xcodeProjFile.findChild(PBXProjectFile.PROJECT_FILE) ?: throw IOException("No ${PBXProjectFile.PROJECT_FILE} in $xcodeProjFile")
        val projectFile = PBXProjectFile(project, xcodeProjFile.parent!!, pbxproj)
        projectFile.load(ProjectFilesChanges())
        projectFile.checkCompatibility()
        projectFile.lock()
        projects[xcodeProjFile] = projectFile
        XcodeProjectTrackers.getInstance(project).projectsTracker.incModificationCount()
        for (linked in ReadAction.compute<_, RuntimeException> { projectFile.directlyLinkedProjectFilesWithPaths.map { it.first } }) {
            try {
                if (linked != null) loadProject(linked)
            }
            catch (e: Exception) {
                // A failing linked project is only logged; the project asked for is still
                // returned.
                XCLog.LOG.warn("Cannot load the linked project $linked: ${e.message}")
            }
        }
        return projectFile
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CoreXcodeWorkspace? = project.service()
    }
}
