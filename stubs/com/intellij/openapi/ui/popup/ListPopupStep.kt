// Stand-in for the IDE host's list popup step: the values a list popup shows and each one's text.
package com.intellij.openapi.ui.popup

interface ListPopupStep<T> {
  val title: String?
  val values: List<T>
  fun getTextFor(value: T): String
}
