/*
 * Checks that BreakpointHost keeps the project's breakpoint manager and the protocol's breakpoint
 * model in step in both directions. A breakpoint the guest puts into the model must show up once
 * in the manager, and changes to its enabled state, condition and suspend policy must cross
 * between the two. A breakpoint added in the manager must appear in the model under a host id,
 * follow changes made on either side, and leave the model when it is removed; a guest breakpoint
 * removed in the manager must leave the model too.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.codeWithMe.model.CWMSuspendPolicy
import com.jetbrains.codeWithMe.model.codeWithMeBreakpointsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BreakpointHostTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `breakpoints stay the same in the host's manager and the protocol model`() {
    // Registers a type with id "line" in XBreakpointUtil.types; the guest model below is created
    // with the same "line" string.
    val lineType = XLineBreakpointType<XBreakpointProperties<*>>("line", "Line").also { XBreakpointUtil.types += it }
    // Writes real files because the stub VirtualFileManager.findFileByUrl returns null for a path
    // that does not exist.
    val a = Files.writeString(tmp.resolve("A.kt"), "a").toString()
    val b = Files.writeString(tmp.resolve("B.kt"), "b").toString()
    val project = Project("p")
    val protocol = IProtocol()
    // Constructing the host starts the synchronisation, which the checks below rely on, even
    // though the instance is not kept.
    BreakpointHost(project, protocol)
    val manager = XDebuggerManager.getInstance(project).breakpointManager
    val model = protocol.codeWithMeBreakpointsModel

    // the guest's breakpoint appears on the host, once
    val guest = CWMLineBreakpointModel(RdFileId(a), 3, "guest-1", "line")
    model.breakpoints["guest-1"] = guest
    val fromGuest = manager.findBreakpointAtLine(lineType, VirtualFile(VirtualFileManager.constructUrl(a)), 3)!!
    assertEquals(1, manager.allBreakpoints.size)
    // Disabling the breakpoint on the host side must clear the guest model's isEnabled property.
    fromGuest.isEnabled = false
    assertFalse(guest.isEnabled.value)
    guest.condition.set("x > 1")
    guest.suspendPolicy.set(CWMSuspendPolicy.None)
    assertEquals("x > 1", fromGuest.conditionExpression?.expression)
    assertEquals(SuspendPolicy.NONE, fromGuest.suspendPolicy)

    // the host's breakpoint goes to the model under an id, with its changes, and leaves it when removed
    val fromHost: XLineBreakpoint<*> = manager.addLineBreakpoint(lineType, VirtualFileManager.constructUrl(b), 7, null, false)
    // The first breakpoint the host adds is expected under the id Host0.
    val hostModel = model.breakpoints["Host0"] as CWMLineBreakpointModel
    assertEquals(RdFileId(b) to 7, hostModel.fileId to hostModel.line)
    // SuspendPolicy.THREAD on the host must map to CWMSuspendPolicy.Thread, just as None mapped to
    // NONE above.
    fromHost.suspendPolicy = SuspendPolicy.THREAD
    assertEquals(CWMSuspendPolicy.Thread, hostModel.suspendPolicy.value)
    hostModel.isEnabled.set(false)
    assertFalse(fromHost.isEnabled)
    // Removing a breakpoint in the manager must drop its model entry, whichever side created it.
    manager.removeBreakpoint(fromHost)
    assertNull(model.breakpoints["Host0"])
    manager.removeBreakpoint(fromGuest)
    assertNull(model.breakpoints["guest-1"])
  }
}
