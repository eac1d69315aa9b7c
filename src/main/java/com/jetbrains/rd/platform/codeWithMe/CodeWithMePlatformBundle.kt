/*
 * Formats a localized message. A key missing from the bundle is used as the pattern itself, with
 * params still substituted.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMePlatformBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMePlatformBundle")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(if (bundle.containsKey(key)) bundle.getString(key) else key, *params)
}
