package app.remote.ui

import com.obdavan.remote.controller.R

/** Labels of the controller's buttons that are not read from a string resource by name at the call (ButtonContents). */
object ControllerLabels {
    /** The label of button 1, drawn larger and semibold. Which text it shows is a guess: the plain confirm, "确定". */
    @JvmField
    val actionLabel: LabelProvider = ResourceString(R.string.action_ok)
}
