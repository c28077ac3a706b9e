// Stand-in for the host IDE's client ids: the client an action runs for.
package com.intellij.codeWithMe

class ClientId(val value: String) {
    override fun toString() = value

    companion object {
        private val current = ThreadLocal<ClientId?>()

        val currentOrNull: ClientId? get() = current.get()

        fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
            val previous = current.get()
            current.set(clientId)
            try {
                return action()
            } finally {
                current.set(previous)
            }
        }
    }
}
