// Stand-in for the IDE debugger's breakpoint API: the manager keeps breakpoints and tells the project's
// message bus of each one added, changed and removed.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.XExpression

enum class SuspendPolicy { ALL, THREAD, NONE }

abstract class XBreakpointProperties<T>

open class XBreakpointType<B : XBreakpoint<P>, P : XBreakpointProperties<*>>(val id: String, val title: String)

open class XLineBreakpointType<P : XBreakpointProperties<*>>(id: String, title: String) : XBreakpointType<XLineBreakpoint<P>, P>(id, title) {
  open fun createBreakpointProperties(file: VirtualFile, line: Int): P? = null
}

interface XBreakpoint<P : XBreakpointProperties<*>> {
  var isEnabled: Boolean
  var suspendPolicy: SuspendPolicy
  var conditionExpression: XExpression?
  val type: XBreakpointType<*, *>
}

interface XLineBreakpoint<P : XBreakpointProperties<*>> : XBreakpoint<P> {
  val fileUrl: String
  val line: Int
}

interface XBreakpointListener<B : XBreakpoint<*>> {
  fun breakpointAdded(breakpoint: B) {}
  fun breakpointRemoved(breakpoint: B) {}
  fun breakpointChanged(breakpoint: B) {}

  companion object {
    val TOPIC = Topic<XBreakpointListener<XBreakpoint<*>>>("breakpoints")
  }
}

class XBreakpointManager(private val project: Project) {
  private val breakpoints = ArrayList<XLineBreakpoint<*>>()
  val allBreakpoints: List<XBreakpoint<*>> get() = breakpoints.toList()

  private inner class LineBreakpoint<P : XBreakpointProperties<*>>(override val type: XLineBreakpointType<P>, override val fileUrl: String,
                                                                   override val line: Int) : XLineBreakpoint<P> {
    override var isEnabled = true
      set(v) { if (field != v) { field = v; changed(this) } }
    override var suspendPolicy = SuspendPolicy.ALL
      set(v) { if (field != v) { field = v; changed(this) } }
    override var conditionExpression: XExpression? = null
      set(v) { if (field != v) { field = v; changed(this) } }
    override fun toString() = "${type.id} breakpoint at $fileUrl:$line"
  }

  private fun changed(breakpoint: XBreakpoint<*>) = project.messageBus.publish(XBreakpointListener.TOPIC) { it.breakpointChanged(breakpoint) }

  /**
   * This stub ignores the properties and temporary arguments, and the breakpoint it returns keeps
   * neither. The IDE's breakpoint manager stores both on the new breakpoint, so code that reads a
   * breakpoint's properties or temporary flag cannot be checked against this stub.
   */
  fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?,
                                                       temporary: Boolean): XLineBreakpoint<P> {
    val breakpoint = LineBreakpoint(type, fileUrl, line)
    breakpoints += breakpoint
    project.messageBus.publish(XBreakpointListener.TOPIC) { it.breakpointAdded(breakpoint) }
    return breakpoint
  }

  @Suppress("UNCHECKED_CAST")
  fun <P : XBreakpointProperties<*>> findBreakpointAtLine(type: XLineBreakpointType<P>, file: VirtualFile, line: Int): XLineBreakpoint<P>? =
    breakpoints.firstOrNull { it.type === type && it.fileUrl == file.url && it.line == line } as XLineBreakpoint<P>?

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (breakpoints.remove(breakpoint)) project.messageBus.publish(XBreakpointListener.TOPIC) { it.breakpointRemoved(breakpoint) }
  }
}
