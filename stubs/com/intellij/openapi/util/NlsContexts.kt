// Stand-in for the host IDE's annotations that mark user-visible strings by context.
package com.intellij.openapi.util

class NlsContexts {
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class Command

    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class ConfigurableName
}
