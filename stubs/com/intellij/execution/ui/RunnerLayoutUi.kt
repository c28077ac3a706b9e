// Stand-in for the host IDE's layout of a run tab: its contents, and which content to bring forward
// on which event.
package com.intellij.execution.ui

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager

class RunnerLayoutUi(vararg contentIds: String) {
    val contentManager = ContentManager(contentIds.map { Content(it) })
    val defaults = LayoutStateDefaults()

    fun findContent(key: String): Content? = contentManager.contents.find { it.id == key }

    fun removeContent(content: Content, dispose: Boolean): Boolean = contentManager.contents.remove(content)
}

class LayoutStateDefaults {
    val attractions = HashMap<String, String>()

    fun initContentAttraction(contentId: String, condition: String): LayoutStateDefaults = apply { attractions[contentId] = condition }
}
