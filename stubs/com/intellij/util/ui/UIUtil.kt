// Stand-ins for the IDE host's UIUtil colours, JBUI borders and PositionTracker: plain Swing.
package com.intellij.util.ui

import com.intellij.openapi.Disposable
import java.awt.Color
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object UIUtil {
  fun getLabelDisabledForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
  /**
   * Always returns pure red, unlike the platform, whose error colour follows the theme.
   */
  fun getErrorForeground(): Color = Color.RED
}

object JBUI {
  object Borders {
    fun empty(): Border = empty(0, 0)
    fun empty(topAndBottom: Int, leftAndRight: Int): Border = EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }
}

abstract class PositionTracker<T> {
  interface Client<T> : Disposable {
    fun revalidate()
    fun revalidate(tracker: PositionTracker<T>)
  }
}
