package com.jetbrains.apple.sdk

/** A CPU architecture a target is built for, such as arm64. */
data class ArchitectureValue(val name: String)
