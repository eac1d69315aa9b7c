/*
 * Checks TextIcon built two ways: from size functions and a font supplier, it is painted into a
 * 100 by 60 image so the test can check that the text lands in red near the centre; from a JLabel,
 * its size must follow the label's font metrics for the text.
 */
package com.jetbrains.rd.platform.codeWithMe.control.icons

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TextIconTest {
  @Test
  fun `draws the text centred in the icon, sized by the functions or the component's font`() {
    val font = Font(Font.MONOSPACED, Font.BOLD, 20)
    val icon = TextIcon({ 100 }, { 60 }, "W", Color.RED) { font }
    assertEquals(100, icon.iconWidth)
    assertEquals(60, icon.iconHeight)

    val image = BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    icon.paintIcon(null, g, 0, 0)
    g.dispose()
    // Collects every pixel whose ARGB value is not zero, meaning every pixel the paint touched,
    // because a new TYPE_INT_ARGB image starts as all zeros.
    val painted = (0 until 100).flatMap { x -> (0 until 60).map { y -> x to y } }.filter { (x, y) -> image.getRGB(x, y) != 0 }
    assertTrue(painted.isNotEmpty())
    // A pixel with alpha zero may still carry colour bits after antialiasing, so only pixels with
    // some alpha must have red in them.
    assertTrue(painted.all { (x, y) -> image.getRGB(x, y) ushr 24 == 0 || Color(image.getRGB(x, y), true).red > 0 })
    val centreX = painted.map { it.first }.average()
    val centreY = painted.map { it.second }.average()
    // The mean of the painted coordinates approximates the glyph's centre; the ranges allow five
    // pixels either side of the icon centre at 50, 30.
    assertTrue(centreX in 45.0..55.0, "x $centreX")
    assertTrue(centreY in 25.0..35.0, "y $centreY")

    val label = JLabel().apply { this.font = font }
    val sized = TextIcon(label, "WW")
    assertEquals(label.getFontMetrics(font).stringWidth("WW"), sized.iconWidth)
    assertEquals(label.getFontMetrics(font).height, sized.iconHeight)
  }
}
