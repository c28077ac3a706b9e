/*
 * Lists operating system kinds and maps each one onto the matching OS constant of the platform.
 */
package com.jetbrains.cidr.toolchains

import com.intellij.util.system.OS

enum class OSType {
  WIN, MAC, LINUX, FREEBSD, UNKNOWN;

  fun toOS(): OS = when (this) {
    WIN -> OS.Windows
    MAC -> OS.macOS
    LINUX -> OS.Linux
    FREEBSD -> OS.FreeBSD
    UNKNOWN -> OS.Other
  }
}
