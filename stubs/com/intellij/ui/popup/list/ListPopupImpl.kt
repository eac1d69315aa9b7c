// Stand-in for the IDE host's list popup: a Swing popup with a header, the step's values as a list, and a footer.
package com.intellij.ui.popup.list

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.terminateLifetimes
import com.intellij.openapi.ui.popup.ListPopupStep
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.event.ListSelectionListener

open class ListPopupImpl(val project: Project, step: ListPopupStep<*>) : Disposable {
  class SpeedSearch {
    var isEnabled = true
  }

  val list: JList<String> = @Suppress("UNCHECKED_CAST") (step as ListPopupStep<Any?>).let { s ->
    JList(s.values.map { s.getTextFor(it) }.toTypedArray())
  }
  val content = JPanel(BorderLayout()).apply { add(JScrollPane(list), BorderLayout.CENTER) }
  val speedSearch = SpeedSearch()
  protected lateinit var myChild: ListPopupImpl
  private var window: Popup? = null

  fun setHeaderComponent(component: JComponent) = content.add(component, BorderLayout.NORTH)

  fun setFooterComponent(component: JComponent) = content.add(component, BorderLayout.SOUTH)

  fun addListSelectionListener(listener: ListSelectionListener) = list.addListSelectionListener(listener)

  /**
   * Ignores parent and parentValue, so the new popup is not linked to this one the way the
   * platform's child popups are.
   */
  fun createPopup(parent: ListPopupImpl?, step: ListPopupStep<*>, parentValue: Any?): ListPopupImpl = ListPopupImpl(project, step)

  /**
   * Ignores considerForcedXY and shows the popup at x and y as given.
   */
  fun show(owner: Component, x: Int, y: Int, considerForcedXY: Boolean) {
    window = PopupFactory.getSharedInstance().getPopup(owner, content, x, y).also { it.show() }
  }

  fun cancel() = dispose()

  override fun dispose() {
    window?.hide()
    window = null
    terminateLifetimes()
  }
}
