// Stand-in for the IDE host's client id: the local client, and the id of the current thread's work.
package com.intellij.codeWithMe

import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")
    private val current = ThreadLocal<ClientId?>()
    val currentOrNull: ClientId? get() = current.get()
    val clientIdLogger = Logger.getInstance(ClientId::class.java)

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = current.get()
      current.set(clientId)
      try { return action() } finally { current.set(previous) }
    }
  }
}

/** Stand-in for the IDE host's client id service: a plain host has none. */
abstract class ClientIdService {
  abstract var clientIdValue: String?
  abstract fun isValid(clientId: ClientId?): Boolean

  companion object {
    fun tryGetInstance(): ClientIdService? = null
  }
}
