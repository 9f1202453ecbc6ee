/*
 * Holds the image attachment state in a state flow, together with the token of the current
 * attachment. Because matches and fail compare tokens by identity, calls for any other token are
 * ignored. After reset, matches is false for every token and fail does nothing.
 */
package app.remote.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ImageAttachmentHolder {
    val state = MutableStateFlow(RemoteImageAttachmentState())
    val flow = state.asStateFlow()
    var token: AttachmentToken? = null

    fun reset() {
        token = null
        state.value = RemoteImageAttachmentState()
    }

    fun matches(value: AttachmentToken, target: RemoteInputTarget?): Boolean {
        return token === value && value.target.matches(target)
    }

    fun fail(value: AttachmentToken, error: ResourceString?) {
        if (token !== value) return
        state.value = RemoteImageAttachmentState(phase = AttachmentPhase.FAILED, error = error)
    }

    companion object {
        val pngSignature = listOf<Byte>(137.toByte(), 80.toByte(), 78.toByte(), 71.toByte(), 13.toByte(), 10.toByte(), 26.toByte(), 10.toByte())
    }
}
