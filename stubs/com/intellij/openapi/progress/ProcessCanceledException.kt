// Stand-in for the host IDE's exception for a cancelled operation.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
