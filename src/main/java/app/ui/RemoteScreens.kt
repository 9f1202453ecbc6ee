@file:JvmName("RemoteScreensKt")

package app.ui

/*
 * Rectangle data of the small pixel icons that IconPaths builds: each array is read as groups of four floats
 * (x, y, width, height) on a 24 x 24 grid.
 * A guess throughout: the first commit holds none of these arrays, so each one draws a plain shape that matches its
 * name (a frame, a globe, a card, a dot, a spinner).
 */

/** A guess: a dialog frame with a title bar. */
@JvmField
val dialogIconCoords = floatArrayOf(3f, 4f, 18f, 2f, 3f, 18f, 18f, 2f, 3f, 4f, 2f, 16f, 19f, 4f, 2f, 16f, 3f, 8f, 18f, 1f)

/** A guess: the same frame, smaller. */
@JvmField
val dialogIconCoordsSmall = floatArrayOf(6f, 7f, 12f, 2f, 6f, 15f, 12f, 2f, 6f, 7f, 2f, 10f, 16f, 7f, 2f, 10f)

/** A guess: a globe as a square ring with one meridian and one parallel. */
@JvmField
val globeCoords = floatArrayOf(4f, 4f, 16f, 2f, 4f, 18f, 16f, 2f, 4f, 4f, 2f, 16f, 18f, 4f, 2f, 16f, 11f, 4f, 2f, 16f, 4f, 11f, 16f, 2f)

/** A guess: a screen on a stand. */
@JvmField
val illustrationCoords = floatArrayOf(2f, 3f, 20f, 13f, 10f, 16f, 4f, 3f, 6f, 19f, 12f, 2f)

/** A guess: a status dot. */
@JvmField
val statusCoords = floatArrayOf(8f, 8f, 8f, 8f)

/** A guess: a spinner as four short bars around the centre. */
@JvmField
val spinnerCoords = floatArrayOf(11f, 2f, 2f, 6f, 16f, 11f, 6f, 2f, 11f, 16f, 2f, 6f, 2f, 11f, 6f, 2f)
