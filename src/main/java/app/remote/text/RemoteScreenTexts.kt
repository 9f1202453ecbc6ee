package app.remote.text

import app.remote.ui.ResourceString
import app.remote.ui.UiText
import com.obdavan.remote.controller.R

/** Title of the takeover offer while the other device is in a session with the computer (RemoteScreenContent). */
val TakeoverDuringContentTitle: UiText = ResourceString(R.string.remote_screen_takeover_during_title)

/** Title of the takeover offer while the other device controls the computer. */
val TakeoverTitle: UiText = ResourceString(R.string.remote_screen_takeover_title)

/** Title of the notice that another device took this computer over. */
val TakenOverTitle: UiText = ResourceString(R.string.remote_screen_taken_over_title)
