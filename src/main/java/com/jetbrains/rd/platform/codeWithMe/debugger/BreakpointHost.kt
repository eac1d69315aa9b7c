/*
 * Host side of breakpoint sync with the shared model, built on CommonBreakpointHost. On
 * construction it binds to the model and also listens for breakpoints added in the project,
 * pushing each one to the model. The addingFromModel flag, raised only around
 * addLineBreakpointImpl, keeps a breakpoint that came from the model from being pushed back to it.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId

/** The host's breakpoint sync: files are identified by path, and every host breakpoint goes to the model once added. */
class BreakpointHost(project: Project, protocol: IProtocol) : CommonBreakpointHost(project, protocol) {
  /**
   * True only during the addLineBreakpoint call below, which is the window in which
   * breakpointAdded sees a breakpoint created from the model.
   */
  private var addingFromModel = false

  init {
    bindWithModel()
  }

  override fun bindWithModel() {
    super.bindWithModel()
    // The connection has this host as its parent disposable, so the listener is removed when the
    // host is disposed.
    project.messageBus.connect(this).subscribe(XBreakpointListener.TOPIC, object : XBreakpointListener<XBreakpoint<*>> {
      override fun breakpointAdded(breakpoint: XBreakpoint<*>) {
        if (!doIgnoreBreakpoint(breakpoint)) addBreakpointToModel(breakpoint)
      }
    })
  }

  override fun findFile(fileId: RdFileId): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(VirtualFileManager.constructUrl(fileId.path))

  /**
   * The id is the plain file path, and findFile turns it back into a URL; the two must stay
   * inverse for model breakpoints to find their files.
   */
  override fun findFileId(file: VirtualFile): RdFileId? = RdFileId(file.path)

  override fun beforeBreakpointAdd(breakpoint: XBreakpoint<*>) {}

  // a breakpoint being added from the model is already there
  override fun doIgnoreBreakpoint(breakpoint: XBreakpoint<*>): Boolean = addingFromModel

  override fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpointImpl(breakpointManager: XBreakpointManager, file: VirtualFile,
                                                                                          model: CWMLineBreakpointModel): XLineBreakpoint<P> {
    addingFromModel = true
    try {
      // The finally block lowers the flag even when the add throws, so breakpoints the user adds
      // later are not ignored.
      return breakpointManager.addLineBreakpoint(this, file.url, model.line, createBreakpointProperties(file, model.line), false)
    }
    finally {
      addingFromModel = false
    }
  }
}
