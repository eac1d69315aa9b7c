/*
 * Breakpoints shared over an rd protocol, each holding reactive enabled, suspend-policy and
 * condition properties, kept by id in one map per protocol. The extension property creates a
 * protocol's model on first access and returns that same instance afterwards.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.WeakHashMap

enum class CWMSuspendPolicy { All, Thread, None }

abstract class CWMBreakpointModelBase(val id: String) {
  val isEnabled = Property(true)
  val suspendPolicy = Property(CWMSuspendPolicy.All)
  val condition = Property<String?>(null)
}

class CWMLineBreakpointModel(val fileId: RdFileId, val line: Int, id: String, val breakpointTypeId: String) : CWMBreakpointModelBase(id)

class CodeWithMeBreakpointsModel {
  val breakpoints = ViewableMap<String, CWMBreakpointModelBase>()
}

/**
 * Weak keys let a protocol's model be dropped once the protocol is otherwise unreachable.
 * WeakHashMap is not thread-safe, so every access goes through the synchronized getter.
 */
private val breakpointsModels = WeakHashMap<IProtocol, CodeWithMeBreakpointsModel>()

val IProtocol.codeWithMeBreakpointsModel: CodeWithMeBreakpointsModel
  get() = synchronized(breakpointsModels) { breakpointsModels.getOrPut(this) { CodeWithMeBreakpointsModel() } }
