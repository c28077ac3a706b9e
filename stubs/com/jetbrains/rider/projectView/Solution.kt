// Stand-in for the IDE's front end: the project's solution model.
package com.jetbrains.rider.projectView

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution

val Project.solution: Solution get() = service()
