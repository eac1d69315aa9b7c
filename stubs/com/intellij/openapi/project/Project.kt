// Stand-ins for the IDE host's project, disposables, message bus, virtual files and application: plain and in-process.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus

open class Project(val name: String) {
  val messageBus = MessageBus()
  private val services = HashMap<Class<*>, Any>()

  // one instance of a project service per project, made on first use
  fun <T : Any> getService(serviceClass: Class<T>): T =
    synchronized(services) { serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() }) }
}
