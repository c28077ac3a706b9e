// Stand-in for the host IDE's annotations that mark user-visible strings.
package com.intellij.openapi.util

object NlsContexts {
    annotation class ConfigurableName
    annotation class Command
}
