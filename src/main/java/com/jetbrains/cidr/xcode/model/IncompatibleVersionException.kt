package com.jetbrains.cidr.xcode.model

/** A project file is in a format too old to be used. */
class IncompatibleVersionException(message: String) : Exception(message)
