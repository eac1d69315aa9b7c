// Stand-in for the IDE host's message bus: subscribers of a topic get each published call, in order.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val name: String)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any?>>()

  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this)

  internal fun <L> add(topic: Topic<L>, handler: L) { subscribers += topic to handler }

  @Suppress("UNCHECKED_CAST")
  fun <L> publish(topic: Topic<L>, call: (L) -> Unit) = subscribers.filter { it.first === topic }.forEach { call(it.second as L) }
}

class MessageBusConnection(private val bus: MessageBus) {
  fun <L> subscribe(topic: Topic<L>, handler: L) = bus.add(topic, handler)
}
