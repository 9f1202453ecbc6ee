/*
 * Holds display, decoder, thermal, power-saver and screen-size readings; the nullable fields may
 * be absent.
 */
package app.remote.ui

data class ControllerMediaCapabilities(
    val displayHz: Double?,
    val decoderMaxFps: Int?,
    val thermal: String,
    val powerSaver: Boolean,
    val screenWidthPx: Double?,
    val screenHeightPx: Double?,
)
