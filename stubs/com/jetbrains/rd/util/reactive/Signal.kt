// Stand-in for the rd framework's signal: each fired value reaches the advisers whose lifetimes are alive.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracket({ listeners.add(handler) }) { listeners.remove(handler) }
  }

  fun fire(value: T) = listeners.forEach { it(value) }
}
