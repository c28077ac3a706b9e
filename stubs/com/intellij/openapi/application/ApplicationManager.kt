// Stand-in for the host IDE's application: the application-level service container.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
    override val serviceTag = "applicationService"
    var isUnitTestMode: Boolean = false
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}
