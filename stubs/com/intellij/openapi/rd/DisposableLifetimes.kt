// Stand-in for the rd platform's Disposable lifetimes: a Disposable's lifetimes end when it calls terminateLifetimes().
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.WeakHashMap

private val disposableLifetimes = WeakHashMap<Disposable, LifetimeDefinition>()

fun Disposable.defineNestedLifetime(): LifetimeDefinition =
  synchronized(disposableLifetimes) { disposableLifetimes.getOrPut(this) { LifetimeDefinition() } }.createNested()

fun Disposable.createLifetime(): Lifetime = defineNestedLifetime()

fun Disposable.terminateLifetimes() = synchronized(disposableLifetimes) { disposableLifetimes.remove(this) }?.terminate()
