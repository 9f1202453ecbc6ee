/*
 * Lazily builds one process-wide set of WebRTC objects and gives the same Holder to every caller.
 * getFactories uses double-checked locking on a volatile field, so once a Holder is cached no
 * further creation runs, even under concurrent first calls. Both factories share one EGL context,
 * and the second differs only by its network ignore mask.
 */
package remote.session

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

object WebRtcFactoryProvider {
    @Volatile
    private var cached: Holder? = null

    fun getFactories(context: Context): Holder {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // The application context keeps the cached Holder from pinning an Activity; if
            // creation throws, nothing is cached and the next call retries.
            return createFactories(context.applicationContext).also { cached = it }
        }
    }

    fun getEglBaseContext(context: Context): EglBase.Context = getFactories(context).eglBase.eglBaseContext

    private fun createFactories(context: Context): Holder {
        // PeerConnectionFactory.initialize must run before either factory builder is used.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).setEnableInternalTracer(false).createInitializationOptions()
        )
        val eglBase = EglBase.create()
        // The two true flags enable Intel VP8 and H.264 high profile in
        // DefaultVideoEncoderFactory.
        val defaultFactory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .createPeerConnectionFactory()
        val publicPhysicalFactory = PeerConnectionFactory.builder()
            // Skip VPN adapters.
            .setOptions(PeerConnectionFactory.Options().apply { networkIgnoreMask = 8 })
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .createPeerConnectionFactory()
        return Holder(eglBase, defaultFactory, publicPhysicalFactory)
    }
}
