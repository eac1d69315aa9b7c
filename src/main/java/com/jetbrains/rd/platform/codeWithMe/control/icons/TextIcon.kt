/*
 * Draws a text string as a Swing Icon whose size comes either from the caller's width and height
 * functions or from a host component's font metrics. When painting, it measures the glyphs' visual
 * bounds and shifts the baseline so the drawn text is centred within that size.
 */
package com.jetbrains.rd.platform.codeWithMe.control.icons

import com.intellij.util.ui.UIUtilities
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.JComponent

class TextIcon private constructor(
    var text: String,
    var color: Color?,
    var fontFunc: (() -> Font)?,
    val component: Component?,
    val width: (() -> Int)?,
    val height: (() -> Int)?
) : Icon {
  constructor(component: Component, text: String, color: Color? = null, fontFunc: (() -> Font)? = null) :
    this(text, color, fontFunc, component, null, null)

  constructor(width: () -> Int, height: () -> Int, text: String, color: Color? = null, fontFunc: (() -> Font)? = null) :
    this(text, color, fontFunc, null, width, height)

  /**
   * The size functions win; otherwise the component's metrics are used, with the font function's
   * font if given or else the component's own font, and 0 when neither applies.
   */
  override fun getIconHeight() = height?.invoke() ?: component?.let { c ->
    c.getFontMetrics(fontFunc?.invoke() ?: c.font)?.height
  } ?: 0

  override fun getIconWidth() = width?.invoke() ?: component?.let { c ->
    c.getFontMetrics(fontFunc?.invoke() ?: c.font)?.stringWidth(text)
  } ?: 0

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // Works on a copy of the Graphics so that hint, font and colour changes end at dispose.
    val d = g.create() as Graphics2D
    d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    var x = x.toFloat()
    var y = y.toFloat()
    fontFunc?.let { d.font = it.invoke() }
    val fontRenderContext = d.fontRenderContext
    val glyphVector = d.font.createGlyphVector(fontRenderContext, text)
    val bounds = glyphVector.visualBounds
    // Center the text's visual bounds inside the icon area
    x += (iconWidth.toFloat() - bounds.width.toFloat()) / 2 - bounds.x.toFloat()
    // The visual bounds' y is negative above the baseline, so subtracting it moves the baseline
    // down; for example, height 20 and bounds height 10 at y -10 give y + 15.
    y += (iconHeight.toFloat() - bounds.height.toFloat()) / 2 - bounds.y.toFloat()

    color?.let { d.color = it }
    // The cast requires c to be a JComponent or null.
    UIUtilities.drawChars(c as JComponent?, d, text.toCharArray(), 0, text.length, x, y)

    d.dispose()
  }
}
