/*
 * Runs StrictAccessNotificationRunnable through the Swing event thread and answers its modal
 * dialog by clicking a button or closing the window. It then checks how the future handed to the
 * runnable ends up.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.WindowEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class StrictAccessNotificationRunnableTest {
  /**
   * Depth-first list of every descendant, so buttons nested inside the option pane are found.
   */
  private fun components(container: Container): List<Component> =
    container.components.flatMap { listOf(it) + if (it is Container) components(it) else emptyList() }

  // Runs the request as the host does, then answers the dialog it shows with the given action
  private fun request(answer: (JDialog, JOptionPane) -> Unit): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()
    val runnable = StrictAccessNotificationRunnable("ann asks for full access", "ann", ClientId("guest-1"), accepted, Project("test"), LifetimeDefinition())
    // The wait runs on a pool thread because invokeAndWait throws when called from the event
    // thread. The modal dialog keeps it blocked until the dialog is answered.
    val done = CompletableFuture.runAsync { SwingUtilities.invokeAndWait(runnable) }
    fun shownDialog() = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    // Polls for up to ten seconds for a showing dialog, since it appears asynchronously on the
    // event thread.
    while (shownDialog() == null && System.nanoTime() < deadline) Thread.sleep(20)
    val dialog = checkNotNull(shownDialog()) { "no dialog shown" }
    val pane = components(dialog).filterIsInstance<JOptionPane>().single()
    SwingUtilities.invokeAndWait { answer(dialog, pane) }
    done.get(10, TimeUnit.SECONDS)
    return accepted
  }

  /**
   * A button is matched by the text of the pane's option at that index, so option 0 means the
   * first option string.
   */
  private fun click(pane: JOptionPane, option: Int) = components(pane).filterIsInstance<JButton>().single { it.text == pane.options[option] }.doClick()

  @Test
  fun `the first button accepts, the second refuses, a closed dialog leaves the answer to the balloon`() {
    assertEquals(true, request { _, pane -> click(pane, 0) }.getNow(null))
    assertEquals(false, request { _, pane -> click(pane, 1) }.getNow(null))
    // Closing the window neither accepts nor refuses, so the future is still incomplete after the
    // runnable returns.
    assertFalse(request { dialog, _ -> dialog.dispatchEvent(WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)) }.isDone)
  }
}
