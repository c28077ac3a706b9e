// Stand-in for the host IDE's disposable: something released once, through Disposer.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
