/*
 * WebRTC surface renderer that carries a settable first-frame callback and an events bridge built
 * from itself, and reports every click as handled.
 */
package app.remote.ui

import android.content.Context
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class FrameRenderView(context: Context) : SurfaceViewRenderer(context) {
	@Volatile var firstFrameListener: (() -> Unit)? = null
	val rendererEvents: RendererCommon.RendererEvents = RendererEventsBridge(this)

	override fun performClick(): Boolean {
		super.performClick()
		return true
	}
}
