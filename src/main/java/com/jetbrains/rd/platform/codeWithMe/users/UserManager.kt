package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import java.util.WeakHashMap

class User(val clientId: ClientId, val name: String)

fun User.isHost(): Boolean = clientId == ClientId.localId

// The session's users as the project sees them: this client's user, and whether the session is enabled
class UserManager {
  val me = Property<User?>(null)
  val sessionEnabled = Property(false)

  companion object {
    private val instances = WeakHashMap<Project, UserManager>()

    fun getInstance(project: Project): UserManager = synchronized(instances) { instances.getOrPut(project) { UserManager() } }
  }
}
