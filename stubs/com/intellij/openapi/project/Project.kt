// Stand-ins for the IDE host's project, disposables, message bus, virtual files and application: plain and in-process.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus

open class Project(val name: String) {
  val messageBus = MessageBus()
}
