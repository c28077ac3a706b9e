// Stand-in for the IDE's protocol library: a mutable map shared with the backend.
package com.jetbrains.rd.util.reactive

interface IMutableViewableMap<K : Any, V : Any> : MutableMap<K, V>
