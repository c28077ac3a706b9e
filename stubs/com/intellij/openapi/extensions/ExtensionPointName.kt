// Stand-in for the host IDE's extension points: a point's extensions are the classes that
// META-INF/plugin.xml registers under its name (less the "com.intellij." namespace).
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> by lazy {
        pluginXmlElements(name.removePrefix("com.intellij.")).map { newInstance(it.getAttribute("implementation")) as T }
    }

    companion object {
        /** Every [tag] element of every META-INF/plugin.xml. */
        fun pluginXmlElements(tag: String): List<Element> =
            ExtensionPointName::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
                val nodes = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName(tag)
                (0 until nodes.length).map { nodes.item(it) as Element }
            }

        fun newInstance(className: String): Any =
            Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
}
