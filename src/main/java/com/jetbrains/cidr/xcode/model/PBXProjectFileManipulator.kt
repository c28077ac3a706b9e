package com.jetbrains.cidr.xcode.model

/** Edits of a project file, telling listeners of them at once when [fireNotificationsAutomatically]. */
class PBXProjectFileManipulator(val projectFile: PBXProjectFile, val fireNotificationsAutomatically: Boolean)
