package app.remote.media

import app.remote.ui.MediaPreset

/** The custom media preset and the drawer's callbacks that change its resolution, bitrate and fit-to-screen. */
class CustomMediaActions(
    val preset: MediaPreset,
    val onResolution: (Int) -> Unit,
    val onBitrate: (Int) -> Unit,
    val onFitScreen: (Boolean) -> Unit,
)
