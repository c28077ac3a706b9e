// Stand-in for the host IDE's operating-system enumeration.
package com.intellij.util.system

enum class OS {
    Windows, macOS, Linux, FreeBSD, Other;

    companion object {
        @JvmField
        val CURRENT: OS = System.getProperty("os.name").lowercase().let { name ->
            when {
                name.startsWith("windows") -> Windows
                name.startsWith("mac") -> macOS
                name.startsWith("linux") -> Linux
                name.startsWith("freebsd") -> FreeBSD
                else -> Other
            }
        }
    }
}
