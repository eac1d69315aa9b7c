/*
 * Posts an access-request notification with a listener built from the requesting client and the
 * future for the answer. The notification is expired once the given lifetime ends, so a balloon
 * left unanswered disappears with the session.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

object AccessNotification {
  val LOG: Logger = Logger.getInstance(AccessNotification::class.java)

  fun showBalloon(message: String, clientId: ClientId, accepted: CompletableFuture<Boolean>, project: Project?, lifetime: Lifetime) {
    val notification = Notification("access-request", message)
    notification.listener = ShowBalloonListener(clientId, accepted)
    lifetime.onTermination { notification.expire() }
    notification.notify(project)
  }
}
