// Stand-in for the IDE's protocol library: a map whose views get each entry with a lifetime that
// ends when the entry is removed or replaced.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap.SimpleImmutableEntry

class ViewableMap<K : Any, V : Any> : AbstractMutableMap<K, V>(), IMutableViewableMap<K, V> {
    private class View<K, V>(val lifetime: Lifetime, val handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
        val entries = HashMap<K, LifetimeDefinition>()
    }

    private val map = LinkedHashMap<K, V>()
    private val views = ArrayList<View<K, V>>()

    /**
     * clear() empties the map through these entries, so no view sees a removal and no entry
     * lifetime ends; the rd library's ViewableMap.clear tells views of each removal.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = map.entries

    override fun get(key: K): V? = map[key]

    override fun put(key: K, value: V): V? {
        val old = remove(key)
        map[key] = value
        views.toList().forEach { show(it, key, value) }
        return old
    }

    override fun remove(key: K): V? = map.remove(key)?.also { views.toList().forEach { view -> view.entries.remove(key)?.terminate() } }

    fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
        val view = View(lifetime, handler)
        views += view
        lifetime.onTermination { views -= view }
        map.forEach { (key, value) -> show(view, key, value) }
    }

    private fun show(view: View<K, V>, key: K, value: V) {
        val entryLifetime = view.lifetime.createNested()
        view.entries[key] = entryLifetime
        view.handler(entryLifetime, SimpleImmutableEntry(key, value))
    }
}
