@file:JvmName("IdleState")
@file:JvmMultifileClass

package app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import app.remote.ui.UiCallbackDispatcher

/**
 * The intro over the main content while [controller] shows it (its mode is not HIDDEN): the figure on the app's
 * background, its clock running ([ViewportState.runAnimation]) until it hides; a tap ends it early
 * ([ViewportState.updateTargetScale]). DelegatingContent kind 1 is its restart lambda.
 */
@Composable
fun ViewportOverlay(controller: ViewportState) {
    if (!controller.isVisible.value) return
    LaunchedEffect(controller) { controller.runAnimation() }
    Box(
        Modifier.fillMaxSize().background(ThemeColors.background)
            .pointerInput(controller) { detectTapGestures { controller.updateTargetScale() } },
    ) { ViewportContent(controller) }
}

/** The figure at [controller]'s clock, drawn from the shared IconPaths (UiCallbackDispatcher 23); kind 0. */
@Composable
fun ViewportContent(controller: ViewportState) {
    Canvas(Modifier.fillMaxSize()) { UiCallbackDispatcher(controller, 23, IconPaths.lazyDefault.value).invoke(this) }
}
