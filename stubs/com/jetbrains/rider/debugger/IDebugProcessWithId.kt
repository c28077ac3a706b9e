// Stand-in for the IDE's front end: a debug process known by an id.
package com.jetbrains.rider.debugger

interface IDebugProcessWithId {
    fun getId(): Long
}
