// Stand-in for the IDE host's data manager: a component's data context holds the component itself.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import java.awt.Component

class DataManager {
  fun getDataContext(component: Component?): DataContext =
    DataContext { dataId -> if (dataId == PlatformCoreDataKeys.CONTEXT_COMPONENT.name) component else null }

  companion object {
    private val instance = DataManager()
    fun getInstance(): DataManager = instance
  }
}
