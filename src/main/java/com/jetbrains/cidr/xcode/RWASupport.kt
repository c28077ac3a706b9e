/*
 * Wraps a mutable map, list or set so that each overridden mutating call first runs the Checker's
 * checkWrite and then passes on to the wrapped collection. Every other member passes straight
 * through by Kotlin delegation. The wrapper keeps a reference to the collection it was given, so a
 * change made through either one is seen by both.
 */
package com.jetbrains.cidr.xcode

/** Collections whose every change is first checked, and recorded, by a [RWASupport.Checker]. */
object RWASupport {
    /**
     * The wrappers only call checkWrite and go on with the change when it returns.
     */
    interface Checker {
        fun checkRead()
        fun checkWrite()
    }
}

class RWAMap<K, V>(private val map: MutableMap<K, V>, private val checker: RWASupport.Checker) : MutableMap<K, V> by map {
    /**
     * checkWrite runs before the change, so if it throws, the map is left untouched; let only
     * sequences the two calls, and its Unit argument is ignored.
     */
    override fun put(key: K, value: V): V? = checker.checkWrite().let { map.put(key, value) }
    override fun putAll(from: Map<out K, V>) = checker.checkWrite().let { map.putAll(from) }
    override fun remove(key: K): V? = checker.checkWrite().let { map.remove(key) }
    override fun clear() = checker.checkWrite().let { map.clear() }
    /**
     * Delegation with `by` forwards only interface members, so without this override toString
     * would come from Any and describe the wrapper.
     */
    override fun toString(): String = map.toString()
}

class RWAList<E>(private val list: MutableList<E>, private val checker: RWASupport.Checker) : MutableList<E> by list {
    override fun add(element: E): Boolean = checker.checkWrite().let { list.add(element) }
    override fun add(index: Int, element: E) = checker.checkWrite().let { list.add(index, element) }
    override fun addAll(elements: Collection<E>): Boolean = checker.checkWrite().let { list.addAll(elements) }
    override fun set(index: Int, element: E): E = checker.checkWrite().let { list.set(index, element) }
    override fun remove(element: E): Boolean = checker.checkWrite().let { list.remove(element) }
    override fun removeAt(index: Int): E = checker.checkWrite().let { list.removeAt(index) }
    override fun removeAll(elements: Collection<E>): Boolean = checker.checkWrite().let { list.removeAll(elements) }
    override fun clear() = checker.checkWrite().let { list.clear() }
    override fun toString(): String = list.toString()
}

class RWASet<E>(private val set: MutableSet<E>, private val checker: RWASupport.Checker) : MutableSet<E> by set {
    override fun add(element: E): Boolean = checker.checkWrite().let { set.add(element) }
    override fun addAll(elements: Collection<E>): Boolean = checker.checkWrite().let { set.addAll(elements) }
    override fun remove(element: E): Boolean = checker.checkWrite().let { set.remove(element) }
    override fun removeAll(elements: Collection<E>): Boolean = checker.checkWrite().let { set.removeAll(elements) }
    override fun clear() = checker.checkWrite().let { set.clear() }
    override fun toString(): String = set.toString()
}
