// Stand-in for the IDE host's notifications: a balloon of a message whose links go to a listener.
package com.intellij.notification

import com.intellij.openapi.project.Project
import javax.swing.event.HyperlinkEvent

open class Notification(val groupId: String, val content: String) {
  var listener: NotificationListener? = null
  var isExpired = false
    private set

  /**
   * Only prints the group and content to standard output, unlike the platform, which shows the
   * notification in the IDE.
   */
  fun notify(project: Project?) = println("[$groupId] $content")
  fun hideBalloon() {}
  fun expire() { isExpired = true }
}

interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)

  abstract class Adapter : NotificationListener {
    override fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent) {
      if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(notification, event)
    }

    protected abstract fun hyperlinkActivated(notificationFromListener: Notification, e: HyperlinkEvent)
  }
}
