// Stand-in for the IDE debugger's breakpoint utilities: breakpoint types registered by the host, expressions from text.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.XBreakpointType
import java.util.concurrent.CopyOnWriteArrayList

object XBreakpointUtil {
  val types = CopyOnWriteArrayList<XBreakpointType<*, *>>()
  fun findType(id: String): XBreakpointType<*, *>? = types.firstOrNull { it.id == id }
}

data class XExpressionImpl(override val expression: String) : XExpression {
  companion object {
    fun fromText(text: String): XExpression = XExpressionImpl(text)
  }
}
