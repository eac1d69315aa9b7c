// Stand-in for the IDE host's ColorUtil: a colour as six hex digits.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  fun toHex(color: Color): String = String.format("%02x%02x%02x", color.red, color.green, color.blue)
}
