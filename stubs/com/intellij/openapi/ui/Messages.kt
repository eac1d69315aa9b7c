// Stand-in for the IDE host's Messages: the answer codes and the warning icon.
package com.intellij.openapi.ui

import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val YES = 0
  const val NO = 1
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
}
