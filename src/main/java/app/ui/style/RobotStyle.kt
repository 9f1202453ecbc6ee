package app.ui.style

/**
 * The style of the drawn robot figure (app.ui.RobotContent.robotStyle); ServiceFactory's kind 12 reads it only
 * to initialise RobotContent. No caller reads a member, so it holds none.
 */
class RobotStyle
