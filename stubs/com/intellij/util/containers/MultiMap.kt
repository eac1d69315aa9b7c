// Stand-in for the IDE host's MultiMap: the called members over concurrent collections.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K : Any, V> private constructor() {
  private val map = ConcurrentHashMap<K, MutableCollection<V>>()

  fun putValue(key: K, value: V) {
    map.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(value)
  }

  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun remove(key: K, value: V): Boolean = map[key]?.remove(value) ?: false

  companion object {
    @JvmStatic
    fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap()
  }
}

/** Stand-in for the IDE host's BidirectionalMap: a map that also finds keys by value. */
class BidirectionalMap<K, V> {
  private val map = LinkedHashMap<K, V>()

  operator fun get(key: K): V? = map[key]
  operator fun set(key: K, value: V) { map[key] = value }
  fun containsKey(key: K) = map.containsKey(key)
  fun remove(key: K): V? = map.remove(key)
  fun getKeysByValue(value: V): List<K>? = map.filterValues { it == value }.keys.toList().ifEmpty { null }
}
