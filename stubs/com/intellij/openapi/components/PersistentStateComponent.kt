// Stand-in for the host IDE's persistent components: the host saves getState() to the storage file
// that @State names and hands it back through loadState.
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)
