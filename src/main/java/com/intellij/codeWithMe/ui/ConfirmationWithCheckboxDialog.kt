/*
 * Shows a blocking option dialog with the message stacked above a checkbox. The caller constructs
 * it, calls show, then reads exitCode for the chosen button and checkBox.isSelected for the
 * checkbox state.
 */
package com.intellij.codeWithMe.ui

import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.BoxLayout

/** A modal confirmation with a checkbox; [show] waits for the answer, [exitCode] is the chosen option's index (-1 if closed). */
class ConfirmationWithCheckboxDialog(
  private val message: String,
  private val title: String,
  private val options: Array<String>,
  checkboxText: String,
  checked: Boolean,
  private val defaultOption: Int,
  private val focusedOption: Int,
  private val icon: Icon?,
  private val doNotAskOption: Any?
) {
  val checkBox = JCheckBox(checkboxText, checked)
  /**
   * Stays -1 until show returns, so reading it before show looks the same as a dialog that was
   * closed.
   */
  var exitCode = -1
    private set

  fun show() {
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); add(JLabel(message)); add(checkBox) }
    // The preselected button is the focused option if that index exists, otherwise the default
    // option, otherwise none. For example, with two options, focusedOption 5 and defaultOption 1,
    // the second button is preselected.
    exitCode = JOptionPane.showOptionDialog(null, panel, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, icon,
                                            options, options.getOrNull(focusedOption) ?: options.getOrNull(defaultOption))
  }
}
