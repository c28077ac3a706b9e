// Stand-in for the host IDE's component and service container: services are the classes that
// META-INF/plugin.xml registers (applicationService / projectService), or a light @Service class.
package com.intellij.openapi.components

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

abstract class ComponentManager : UserDataHolderBase() {
    private val services = HashMap<Class<*>, Any>()
    protected abstract val serviceTag: String

    @Synchronized
    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
        // An unregistered class is built as its own implementation even without @Service, whereas
        // the host IDE returns null for a class that is neither registered nor a light service.
        val implName = registrations(serviceTag)[serviceClass.name] ?: serviceClass.name
        val impl = Class.forName(implName, true, serviceClass.classLoader)
        val withProject = impl.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
        if (withProject != null && this is Project) withProject.apply { isAccessible = true }.newInstance(this)
        else impl.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    })

    private companion object {
        val cache = HashMap<String, Map<String, String>>()

        /** Interface name to implementation name, read from every META-INF/plugin.xml. */
        @Synchronized
        fun registrations(tag: String): Map<String, String> = cache.getOrPut(tag) {
            ExtensionPointName.pluginXmlElements(tag).associate { element ->
                val impl = element.getAttribute("serviceImplementation")
                element.getAttribute("serviceInterface").ifEmpty { impl } to impl
            }
        }
    }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
