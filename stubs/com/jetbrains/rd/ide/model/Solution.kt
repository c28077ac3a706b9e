// Stand-in for the IDE's protocol library: the solution model, holding its extensions by name.
package com.jetbrains.rd.ide.model

import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class Solution {
    private val extensions = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T = extensions.getOrPut(name, create) as T
}
