// Stand-in for the IDE host's actions and data contexts: an action has a text, a group holds actions,
// a data context answers a key's name.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component

open class AnAction(val text: String? = null)

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(): List<AnAction>
}

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  private val actions = actions.toList()
  override fun getChildren(): List<AnAction> = actions
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object PlatformCoreDataKeys {
  val PROJECT = DataKey<Project>("project")
  val CONTEXT_COMPONENT = DataKey<Component>("contextComponent")
}
