package app.session

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Test

class JitterBufferTest {
    private fun packet(sequence: Long, byte: Int) = OpusPacket(sequence, 0L, false, byteArrayOf(byte.toByte()))

    private fun JitterBuffer.next(): ByteArray = (poll() as EncodedPayload).bytes

    @Test
    fun playsInSequenceOrderAndDropsDuplicatesAndLatePackets() {
        val buffer = JitterBuffer()
        buffer.offer(packet(2, 20))
        assertSame(SilentPayload, buffer.poll())
        buffer.offer(packet(1, 10))
        buffer.offer(packet(1, 11))
        assertArrayEquals(byteArrayOf(10), buffer.next())
        assertArrayEquals(byteArrayOf(20), buffer.next())
        buffer.offer(packet(1, 12))
        assertSame(SilentPayload, buffer.poll())
    }
}
