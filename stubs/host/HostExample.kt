// Host example: does the IDE host's part (creating the plug-in's classes and setting them going) for a job named on the command line.
package host

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ui.StrictAccessNotificationRunnable
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.codeWithMe.model.codeWithMeBreakpointsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.codeWithMe.blockmap.IndexManager
import com.jetbrains.rd.platform.codeWithMe.debugger.BreakpointHost
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentForwarder
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

fun main(args: Array<String>) {
  when (args.firstOrNull()) {
    "index" -> {
      val manager = IndexManager(args[1])
      for ((dir, map) in manager.register(args.drop(2))) {
        println(dir)
        map.fileInfos.forEach { println("  ${it.name}: ${it.size} bytes, ${it.chunks.size} chunks") }
      }
      println("indexes stored: ${manager.getAllIndexes().size}")
    }
    "ssh-agent" -> {
      val forwarder = SshAgentForwarder(SshAgentConnection(args[1]))
      forwarder.start()
      println(forwarder.socketPath)
      forwarder.waitFor()
    }
    "turn" -> {
      val (host, port) = args[1].split(':')
      val server = InetSocketAddress(host, port.toInt())
      val lifetime = LifetimeDefinition()
      val stunStack = StunStack()
      val wrapper = TurnDatagramSocketWrapper(lifetime, server, stunStack)
      val answers = ArrayBlockingQueue<Message>(1)
      wrapper.adviseOnSpecificMessages(lifetime, arrayOf(Message.ALLOCATE_RESPONSE, Message.ALLOCATE_ERROR_RESPONSE)) { answers.offer(it) }
      val request = MessageFactory.createAllocateRequest(17.toByte(), false)
      request.setTransactionID(TransactionID.createNewTransactionID().bytes)
      wrapper.send(request.encode(stunStack), server)
      val answer = answers.poll(5, TimeUnit.SECONDS)
      println(if (answer == null) "no answer" else "response type 0x%04x".format(answer.messageType.code) +
        ((answer.getAttribute(org.ice4j.attribute.Attribute.ERROR_CODE) as? org.ice4j.attribute.ErrorCodeAttribute)?.let { ", error ${it.errorCode.code}" } ?: ""))
      lifetime.terminate()
      stunStack.shutDown()
    }
    "breakpoints" -> {
      val lineType = XLineBreakpointType<XBreakpointProperties<*>>("line", "Line").also { XBreakpointUtil.types += it }
      val project = Project("example")
      val protocol = IProtocol()
      BreakpointHost(project, protocol)
      val guest = CWMLineBreakpointModel(RdFileId(File(args[1]).absolutePath), args[2].toInt(), "guest-1", lineType.id)
      protocol.codeWithMeBreakpointsModel.breakpoints["guest-1"] = guest
      val manager = XDebuggerManager.getInstance(project).breakpointManager
      manager.allBreakpoints.forEach { println("host: $it, enabled ${it.isEnabled}") }
      manager.allBreakpoints.forEach { it.isEnabled = false }
      println("model: guest-1 enabled ${guest.isEnabled.value}, suspend ${guest.suspendPolicy.value}, condition ${guest.condition.value}")
    }
    "access" -> {
      val accepted = CompletableFuture<Boolean>()
      SwingUtilities.invokeAndWait(StrictAccessNotificationRunnable(args[1], args[2], ClientId("guest-1"), accepted, Project("example"), LifetimeDefinition()))
      if (accepted.isDone) println("accepted ${accepted.get()}")
      exitProcess(0)
    }
    else -> println("usage: index STORAGE DIR... | ssh-agent AGENT_SOCKET | turn HOST:PORT | breakpoints FILE LINE | access MESSAGE USER")
  }
}
