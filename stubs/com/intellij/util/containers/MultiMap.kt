// Stand-in for the host IDE's multi-maps: keys in insertion order, each with a list of values.
package com.intellij.util.containers

open class MultiMap<K, V> {
    private val map = LinkedHashMap<K, MutableList<V>>()

    fun putValue(key: K, value: V) { map.getOrPut(key) { ArrayList() }.add(value) }
    fun keySet(): Set<K> = map.keys
    fun get(key: K): List<V> = map[key] ?: emptyList()
}

/** The host's variant tuned for keys with one value; here it is a plain multi-map. */
class MostlySingularMultiMap<K, V> : MultiMap<K, V>() {
    fun add(key: K, value: V) = putValue(key, value)
}
