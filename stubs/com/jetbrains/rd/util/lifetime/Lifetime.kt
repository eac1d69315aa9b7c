// Stand-in for the rd framework's lifetimes: terminating a definition runs its actions, newest first.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  var isAlive = true
    private set

  internal fun add(action: () -> Unit) {
    val alive = synchronized(actions) { isAlive.also { if (it) actions += action } }
    if (!alive) action()
  }

  fun onTermination(action: () -> Unit) = add(action)

  fun <T> bracket(opening: () -> T, terminationAction: () -> Unit): T = opening().also { add(terminationAction) }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> add { nested.terminate() } }

  protected fun terminateActions() {
    val toRun = synchronized(actions) { isAlive = false; actions.toList().asReversed().also { actions.clear() } }
    toRun.forEach { it() }
  }

  companion object {
    /**
     * Eternal here stores every action added to it; rd's Eternal, which never ends, keeps none.
     */
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateActions()
}

fun Lifetime.onTermination(action: () -> Unit) = add(action)
