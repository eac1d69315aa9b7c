// Stand-ins for the IDE host's Condition and its NlsSafe marker.
package com.intellij.openapi.util

fun interface Condition<T> {
  fun value(t: T): Boolean
}

annotation class NlsSafe
