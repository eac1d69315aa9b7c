/*
 * Converts between the debugger's suspend policy and the model's, one to one, so a round trip in
 * either direction returns the starting value.
 */
package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.jetbrains.codeWithMe.model.CWMSuspendPolicy

fun SuspendPolicy.toModel(): CWMSuspendPolicy = when (this) {
  SuspendPolicy.ALL -> CWMSuspendPolicy.All
  SuspendPolicy.THREAD -> CWMSuspendPolicy.Thread
  SuspendPolicy.NONE -> CWMSuspendPolicy.None
}

fun CWMSuspendPolicy.toSuspendPolicy(): SuspendPolicy = when (this) {
  CWMSuspendPolicy.All -> SuspendPolicy.ALL
  CWMSuspendPolicy.Thread -> SuspendPolicy.THREAD
  CWMSuspendPolicy.None -> SuspendPolicy.NONE
}
