package app.remote.layout

import app.pointer.FitMode
import remote.session.ViewportRect
import remote.session.ViewportState

/** How the frame is fitted into the container: the pointer code's [FitMode]. */
typealias ScaleMode = FitMode

/** Where the video frame lies in the container, in px: the session's [ViewportRect] (PointerStateUpdater hands one over). */
typealias FrameRect = ViewportRect

/** The zoom and pan the frame is fitted at: the session's [ViewportState]; `FrameFitter()` is the unzoomed, centred one. */
typealias FrameFitter = ViewportState

/** The rect's top edge: its y. */
val FrameRect.top: Double get() = y

/** The same rect with its top edge at [top]; size and x are kept. */
fun FrameRect.copy(top: Double): FrameRect = ViewportRect(x, top, width, height)
