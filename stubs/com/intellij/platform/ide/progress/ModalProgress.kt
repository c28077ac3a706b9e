// Stand-in for the host IDE's modal progress: the caller blocks while the action runs in the
// background under a progress indicator whose text is the title.
package com.intellij.platform.ide.progress

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    runBlocking(Dispatchers.Default + ProgressIndicator().apply { text = title }, action)
