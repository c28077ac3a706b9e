package com.jetbrains.cidr.xcode.frameworks

/** An SDK installed with Xcode: its name, such as macosx, and its folder. */
class AppleSdk(val name: String, val homePath: String)
