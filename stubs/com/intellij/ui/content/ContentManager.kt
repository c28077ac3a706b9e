// Stand-in for the host IDE's content manager of a tab: the tab's contents; disposed with the tab.
package com.intellij.ui.content

import com.intellij.openapi.Disposable

class Content(val id: String)

class ContentManager(contents: List<Content>) : Disposable {
    val contents = contents.toMutableList()

    override fun dispose() {
        contents.clear()
    }
}
