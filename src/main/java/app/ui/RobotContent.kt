package app.ui

import app.ui.style.RobotStyle

/** The drawn robot figure's content; ServiceFactory's kind 12 reads [robotStyle] to initialise it. */
object RobotContent {
    @JvmField
    val robotStyle = RobotStyle()
}
