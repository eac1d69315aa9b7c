package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

// The session popup's header: this client's user (the project's name until there is one) and a button that closes the popup.
// showSubMenu opens an action group's sub-menu beside the popup; these sources give the header no group of its own.
class CWMComboboxHeader(project: Project, lifetime: Lifetime, onCancel: () -> Unit, showSubMenu: (ActionGroup) -> Unit) {
  private val title = JLabel()

  val view: JComponent = JPanel(BorderLayout()).apply {
    add(title, BorderLayout.CENTER)
    add(JButton("\u00d7").apply { addActionListener { onCancel() } }, BorderLayout.EAST)
  }

  init {
    UserManager.getInstance(project).me.view(lifetime) { _, user -> title.text = user?.name ?: project.name }
  }
}
