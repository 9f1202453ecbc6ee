/*
 * Passes a frame to the wrapped decoder only when its SEI carries a source identity whose
 * bindingTag matches the tracker's current one; all other frames are reported as OK and never
 * decoded. Each initDecode creates a DecodeState shared with a DecoderCallback, and decode stores
 * the accepted identity in it under the frame's rounded capture time. The token is compared with
 * the factory's generation, so decoders replaced by a newer createDecoder call stop decoding.
 * Failures request a factory retry at most once per state.
 */
package app.session

import app.controller.DecoderCallback
import org.webrtc.EncodedImage
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder

/** Decoder wrapper that only decodes frames whose SEI carries identity keys matching the tracker's current binding. */
internal class SeiFilteringDecoder(
    val codec: VideoCodec,
    val factory: FilteringDecoderFactory,
    val token: Any,
    val delegate: VideoDecoder,
) : VideoDecoder {
    /**
     * Replaced by each initDecode; volatile so the decode thread sees the new state.
     */
    @Volatile var state = DecodeState()

    override fun initDecode(settings: VideoDecoder.Settings, callback: VideoDecoder.Callback): VideoCodecStatus {
        // Retire the previous state and start a fresh one for this session.
        state.active = false
        state.entries.clear()
        val st = DecodeState().also { state = it }
        val status = try {
            // The callback receives this session's state, so decoded output is tied to its
            // entries.
            delegate.initDecode(settings, DecoderCallback(st, this, factory, token, callback))
        } catch (error: RuntimeException) {
            if (codec != VideoCodec.H265) throw error
            VideoCodecStatus.ERROR
        }
        if (status == VideoCodecStatus.OK) {
            // A failing lookup leaves the hardware flag null, meaning unknown.
            val isHardware = runCatching {
                val implName = delegate.implementationName
                CodecRegistry.current.value?.byImplementationName?.get(implName)?.isHardwareAccelerated
            }.getOrNull()
            // Cache the delegate with its hardware flag while this decoder is still the newest one.
            synchronized(factory) { if (factory.generation === token) factory.cachedDecoder = Pair(delegate, isHardware) }
        } else if (st.recovering.compareAndSet(false, true)) {
            // The retry stays valid only while this state has not been replaced by a later
            // initDecode.
            factory.scheduleRetry(codec, token) { state === st }
        }
        return status
    }

    override fun decode(frame: EncodedImage, info: VideoDecoder.DecodeInfo): VideoCodecStatus {
        // Read once so a concurrent initDecode cannot switch states mid-frame.
        val st = state
        // Inactive state or a newer decoder generation: drop the frame without decoding.
        if (!st.active || factory.generation !== token) return VideoCodecStatus.OK
        val magic = FrameHeaders.frameMagic
        // A duplicate is read so the delegate still receives the buffer at its original position.
        val buffer = frame.buffer.duplicate()
        val length = minOf(buffer.remaining(), FilteringDecoderFactory.MAX_PARSE_BYTES)
        val head = ByteArray(length)
        buffer.get(head)

        var candidate: FrameSourceIdentity? = null
        var index = 0
        outer@ while (index < length - 3) {
            // A nonzero result is treated as the length of a start code at this index.
            val startCodeLength = FrameHeaders.headerLength(index, head)
            if (startCodeLength == 0) {
                index++
                continue
            }
            val headByte = index + startCodeLength
            // A start code with no header byte inside the scanned bytes ends the scan with no
            // identity.
            if (headByte >= length) {
                candidate = null
                break
            }
            val secondByte = headByte + 1
            index = secondByte
            // The NAL unit runs until the next start code or the scan limit; index is left on that
            // start code.
            while (index < length && FrameHeaders.headerLength(index, head) == 0) index++

            val nalType = head[headByte].toInt() and 0xFF
            val H265 = codec == VideoCodec.H265
            // Example: header byte 0x4E gives H.265 type 39, and 0x06 gives H.264 type 6, both
            // SEI.
            val type = if (H265) (nalType shr 1) and 0x3F else nalType and 0x1F
            if (type != (if (H265) 39 else 6)) continue@outer
            // forbidden_zero_bit must be zero; for H.265 also nuh_layer_id 0 and nuh_temporal_id_plus1 1.
            val header = head[headByte].toInt() and 0xFF
            // Header is 0 to 255, so the mask tests only bit 7; for H.265 the second header byte
            // must also lie inside the unit.
            if (header and 0xFF80 != 0 || (H265 && ((header and 0x01) != 0 || secondByte >= index || head[secondByte].toInt() != 1))) {
                candidate = null
                break@outer
            }
            val spBytes = ArrayList<Int>()
            var zeroes = 0
            // SEI payload begins after a one-byte H.264 or two-byte H.265 NAL header.
            var k = headByte + (if (H265) 2 else 1)
            while (k < index) {
                val byte = head[k].toInt() and 0xFF
                // Emulation prevention: 00 00 03 01 becomes 00 00 01, and the byte after 03 must
                // exist and be at most 03.
                if (zeroes >= 2 && byte == 0x03) {
                    if (k + 1 >= index || (head[k + 1].toInt() and 0xFF) > 0x03) {
                        candidate = null
                        break@outer
                    }
                    zeroes = 0
                } else {
                    spBytes.add(byte)
                    zeroes = if (byte == 0x00) zeroes + 1 else 0
                }
                k++
            }
            // Each pass reads one SEI message until the 0x80 trailing byte.
            var o = 0
            while (o < spBytes.size) {
                if (spBytes[o] != 0x80) {
                    var payloadType = 0
                    // Extended coding: FF FF 05 gives 255 + 255 + 5 = 515.
                    while (o < spBytes.size && spBytes[o] == 0xFF) {
                        payloadType += 0xFF
                        o++
                    }
                    if (o >= spBytes.size) {
                        candidate = null
                        break@outer
                    }
                    payloadType += spBytes[o++]
                    var payloadSize = 0
                    while (o < spBytes.size && spBytes[o] == 0xFF) {
                        payloadSize += 0xFF
                        o++
                    }
                    if (o >= spBytes.size) {
                        candidate = null
                        break@outer
                    }
                    payloadSize += spBytes[o++]
                    // A payload claiming more bytes than remain rejects the frame.
                    if (payloadSize > spBytes.size - o) {
                        candidate = null
                        break@outer
                    }
                    if (payloadType == 5 && payloadSize >= 16) {
                        val uuidMatches = (0 until 16).all { spBytes[o + it] == (magic[it].toInt() and 0xFF) }
                        if (uuidMatches) {
                            // Expected layout: 16 UUID bytes, version byte 0x01, 16 uid bytes, 8
                            // sequence bytes, 41 in total.
                            if (payloadSize != 41 || spBytes[o + 16] != 0x01) {
                                candidate = null
                                break@outer
                            }
                            // The uid becomes 32 lowercase hex characters, e.g. byte 0x0A gives
                            // "0a".
                            val uid = (o + 17 until o + 33).joinToString("", transform = { spBytes[it].toString(16).padStart(2, '0') })
                            var sequence = 0L
                            var byteIndex = o + 33
                            while (byteIndex < o + 41) {
                                // Sequence is read big-endian; values that overflow to negative
                                // fail the check below.
                                sequence = (sequence shl 8) or spBytes[byteIndex].toLong()
                                byteIndex++
                            }
                            // Sequence must be between 1 and 2^53 − 1.
                            if (sequence <= 0L || sequence > 9007199254740991L) {
                                candidate = null
                                break@outer
                            }
                            val keys = FrameSourceIdentity(uid, sequence)
                            // Several matching SEI messages in one frame must carry identical
                            // keys.
                            if (candidate != null && candidate != keys) {
                                candidate = null
                                break@outer
                            }
                            candidate = keys
                        }
                    }
                    o += payloadSize
                    continue
                }
                // After 0x80 only zero bytes may follow; the scan then moves on to the next NAL
                // unit.
                for (sp in o + 1 until spBytes.size) {
                    if (spBytes[sp] != 0) {
                        candidate = null
                        break@outer
                    }
                }
                continue@outer
            }
            // SEI payloads ended without RBSP trailing bits.
            candidate = null
            break@outer
        }
        val identity = factory.tracker
        // Keys match the tracker's current binding: remember them under the capture timestamp.
        if (candidate != null && candidate.bindingTag == (identity.current as? FrameSourceIdentity)?.bindingTag) {
            val entries = st.entries
            // At 64 entries the first key in iteration order is evicted before inserting.
            if (entries.size >= 64) entries.keys.firstOrNull()?.let(entries::remove)
            // Capture time is rounded down to whole microseconds, e.g. 1_234_567 ns becomes
            // 1_234_000.
            val key = frame.captureTimeNs / 1_000L * 1_000L
            entries[key] = candidate
            val status = try {
                delegate.decode(frame, info)
            } catch (error: RuntimeException) {
                if (codec != VideoCodec.H265) throw error
                VideoCodecStatus.ERROR
            }
            // A failed decode removes its entry so no identity is left without a frame.
            if (status != VideoCodecStatus.OK) entries.remove(key)
            // Negative statuses other than ERR_REQUEST_SLI request a retry, at most once per
            // state.
            if (status.number < 0 && status != VideoCodecStatus.ERR_REQUEST_SLI && st.recovering.compareAndSet(false, true)) {
                factory.scheduleRetry(codec, token) { state === st }
            }
            return status
        }
        // Identity mismatch / missing: drop the frame silently.
        return VideoCodecStatus.OK
    }

    override fun release(): VideoCodecStatus {
        // Only drop the shared cache entry if it still belongs to this delegate; a newer decoder may have replaced it.
        synchronized(factory) { if (factory.cachedDecoder?.first === delegate) factory.cachedDecoder = null }
        // Deactivating makes any later decode call on this state drop frames.
        state.active = false
        state.entries.clear()
        return delegate.release()
    }

    override fun getImplementationName(): String = delegate.implementationName
}
