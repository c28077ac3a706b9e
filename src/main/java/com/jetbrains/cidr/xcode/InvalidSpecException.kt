package com.jetbrains.cidr.xcode

import java.io.IOException

/** The text of a project file is not valid. */
class InvalidSpecException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause.message, cause)
}
