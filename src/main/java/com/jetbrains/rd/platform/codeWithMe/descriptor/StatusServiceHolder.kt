package com.jetbrains.rd.platform.codeWithMe.descriptor

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import java.time.Duration

// The session's status for a project: the time left, as the status service reports it, and when to warn about it
class StatusServiceHolder {
  private val timeLeft = Property<Duration>(Duration.ZERO)

  fun timeLeft(): Property<Duration> = timeLeft

  fun warningThresholdMinutes(): Long = WARNING_THRESHOLD_MINUTES

  companion object {
    private const val WARNING_THRESHOLD_MINUTES = 10L

    fun getInstance(project: Project): StatusServiceHolder = project.getService(StatusServiceHolder::class.java)
  }
}
