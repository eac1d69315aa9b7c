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
