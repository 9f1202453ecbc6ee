@file:JvmName("AccountScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.shape.RoundedCornerShape

/** The account screen's progress shape, read by ConnectionGate and the step effects. Guess: a pill. */
val progressConfig: RoundedCornerShape = RoundedCornerShape(percent = 50)
