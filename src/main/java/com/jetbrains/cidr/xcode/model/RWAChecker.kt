package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.xcode.RWASupport

/**
 * Guards a project's data: once locked, it is read only under a read action and changed only under a write action.
 * Each change marks the project as modified until it is saved or reloaded.
 */
class RWAChecker : RWASupport.Checker {
    @Volatile private var locked = false
    @Volatile var isModified = false
        private set

    fun lock() {
        locked = true
    }

    fun assertLocked() {
        check(locked) { "The project file is not locked" }
    }

    override fun checkRead() {
        check(!locked || ApplicationManager.getApplication().isReadAccessAllowed) { "Read access is allowed from inside read-action only" }
    }

    override fun checkWrite() {
        check(!locked || ApplicationManager.getApplication().isWriteAccessAllowed) { "Write access is allowed inside write-action only" }
        isModified = true
    }

    fun resetModified() {
        isModified = false
    }
}
