// Stand-in for the IDE host's action group popup: lists the group's actions by their text; disposing it
// runs the dispose callback.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.ui.popup.list.ListPopupImpl

open class StateActionGroupPopup(
  title: String?,
  actionGroup: ActionGroup,
  dataContext: DataContext,
  showNumbers: Boolean,
  useAlphaAsNumbers: Boolean,
  showDisabledActions: Boolean,
  honorActionMnemonics: Boolean,
  private val disposeCallback: Runnable?,
  maxRowCount: Int,
  preselectCondition: Condition<AnAction>?,
  actionPlace: String?,
  autoSelection: Boolean,
  getState: (AnAction) -> String?
) : ListPopupImpl(
  checkNotNull(PlatformCoreDataKeys.PROJECT.getData(dataContext)) { "no project in the data context" },
  createStep(title, actionGroup, dataContext, showNumbers, useAlphaAsNumbers, showDisabledActions, honorActionMnemonics,
             preselectCondition, actionPlace, PresentationFactory(), autoSelection)
) {
  override fun dispose() {
    super.dispose()
    disposeCallback?.run()
  }

  companion object {
    /**
     * Lists only the group's direct children and ignores the numbering, mnemonic, disabled-action,
     * preselection, place and factory arguments, unlike the platform, which takes each action's
     * text from its presentation.
     */
    fun createStep(title: String?, actionGroup: ActionGroup, dataContext: DataContext, showNumbers: Boolean,
                   useAlphaAsNumbers: Boolean, showDisabledActions: Boolean, honorActionMnemonics: Boolean,
                   preselectCondition: Condition<AnAction>?, actionPlace: String?, presentationFactory: PresentationFactory,
                   autoSelection: Boolean): ListPopupStep<AnAction> = object : ListPopupStep<AnAction> {
      override val title = title
      override val values = actionGroup.getChildren()
      override fun getTextFor(value: AnAction) = value.text.orEmpty()
    }
  }
}
