// Stand-in for the IDE host's UIUtilities: draws the chars at the float position.
package com.intellij.util.ui

import java.awt.Graphics2D
import javax.swing.JComponent

object UIUtilities {
  @JvmStatic
  fun drawChars(c: JComponent?, g: Graphics2D, data: CharArray, offset: Int, length: Int, x: Float, y: Float): Float {
    val text = String(data, offset, length)
    g.drawString(text, x, y)
    return x + g.getFontMetrics(g.font).stringWidth(text)
  }
}
