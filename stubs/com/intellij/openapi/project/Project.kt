// Stand-in for the host IDE's project: a name, a base folder and its project-level services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project(val name: String = "project", val basePath: String? = null) : ComponentManager() {
    override val serviceTag = "projectService"

    override fun toString(): String = "Project($name)"
}
