// Stand-in for the IDE debugger's manager and expressions: one breakpoint manager per project.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import java.util.WeakHashMap

interface XExpression {
  val expression: String
}

class XDebuggerManager private constructor(project: Project) {
  val breakpointManager = XBreakpointManager(project)

  companion object {
    private val managers = WeakHashMap<Project, XDebuggerManager>()
    @Synchronized
    fun getInstance(project: Project): XDebuggerManager = managers.getOrPut(project) { XDebuggerManager(project) }
  }
}
