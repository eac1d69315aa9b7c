// Stand-in for the rd framework's properties and viewable maps: each change reaches the views and advisers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Property<T>(initial: T) {
  private val changes = Signal<T>()
  /**
   * Here value can only be changed through set(), while rd's Property also lets value be assigned
   * directly.
   */
  var value: T = initial
    private set

  fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    changes.fire(newValue)
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: LifetimeDefinition? = null
    advise(lifetime) { v ->
      current?.terminate()
      current = lifetime.createNested().also { handler(it, v) }
    }
  }
}

fun <T> Property<T>.adviseEternal(handler: (T) -> Unit) = advise(Lifetime.Eternal, handler)

class ViewableMap<K : Any, V : Any> {
  private val map = LinkedHashMap<K, Pair<V, LifetimeDefinition>>()
  private val views = ArrayList<Pair<Lifetime, (Lifetime, K, V) -> Unit>>()

  operator fun get(key: K): V? = map[key]?.first

  operator fun set(key: K, value: V) {
    remove(key)
    val entryLifetime = LifetimeDefinition()
    map[key] = value to entryLifetime
    views.filter { it.first.isAlive }.forEach { (lt, handler) -> handler(entryView(lt, entryLifetime), key, value) }
  }

  fun remove(key: K): V? = map.remove(key)?.also { it.second.terminate() }?.first

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    views += lifetime to handler
    map.entries.toList().forEach { (key, entry) -> handler(entryView(lifetime, entry.second), key, entry.first) }
  }

  // a view's lifetime for one entry ends with the view or with the entry
  private fun entryView(viewLifetime: Lifetime, entryLifetime: Lifetime): Lifetime =
    viewLifetime.createNested().also { nested -> entryLifetime.onTermination { nested.terminate() } }
}
