/*
 * One shared logger for the Xcode code, exposed to Java as a static field.
 */
package com.jetbrains.cidr.xcode

import com.intellij.openapi.diagnostic.Logger

object XCLog {
    @JvmField
    val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.xcode")
}
