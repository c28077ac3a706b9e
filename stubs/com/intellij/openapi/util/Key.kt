// Stand-in for the host IDE's typed keys and user-data holders.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
    fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
    fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
}

open class UserDataHolderBase : UserDataHolderEx {
    private val data = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }

    /**
     * Compares the old value with equals, unlike the IDE's UserDataHolderBase, which compares by
     * reference.
     */
    override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = synchronized(data) {
        if (getUserData(key) != oldValue) false else { putUserData(key, newValue); true }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = (data.putIfAbsent(key, value) ?: value) as T
}
