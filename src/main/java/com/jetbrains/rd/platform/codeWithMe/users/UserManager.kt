package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

class User(val clientId: ClientId, val name: String)

fun User.isHost(): Boolean = clientId == ClientId.localId

// The session's users as the project sees them: this client's user, and whether the session is enabled
class UserManager {
  val me = Property<User?>(null)
  val sessionEnabled = Property(false)

  companion object {
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
  }
}
