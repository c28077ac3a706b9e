// Stand-in for the host IDE's command processor: runs an edit as one command.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor {
    fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance(): CommandProcessor = instance
    }
}
