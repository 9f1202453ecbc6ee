package remote.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameBindingPoolTest {
    private val mids = (0 until 12).map { "v$it" }

    @Test
    fun commitActivatesReservedMidAndRetiresThePreviousOne() {
        val pool = FrameBindingPool(3, "v0", mids)
        val binding = pool.reserve(3, "v1", "7")
        pool.commit(binding)
        assertEquals("v1", pool.activeMid())
        assertEquals(FrameBindingState.RETIRED, pool.states["v0"])
        assertNull(pool.pending)
        // A retired MID is never bound again.
        assertThrows(IllegalArgumentException::class.java) { pool.reserve(3, "v0", "8") }
    }

    @Test
    fun reservationIsRefusedForAnotherGenerationOrWhileOneIsPending() {
        val pool = FrameBindingPool(3, "v0", mids)
        assertEquals("media-session-changed", assertThrows(IllegalArgumentException::class.java) {
            pool.reserve(2, "v1", "7")
        }.message)
        val binding = pool.reserve(3, "v1", "7")
        assertThrows(IllegalStateException::class.java) { pool.reserve(3, "v2", "8") }
        pool.release(binding)
        assertEquals(FrameBindingState.AVAILABLE, pool.states["v1"])
        assertEquals("v0", pool.activeMid())
    }

    @Test
    fun poolIsExhaustedOnceEveryMidWasUsed() {
        val pool = FrameBindingPool(1, "v0", mids)
        for (i in 1 until 12) pool.commit(pool.reserve(1, "v$i", "$i"))
        assertEquals("media-mid-exhausted", assertThrows(IllegalStateException::class.java) { pool.ensureReady() }.message)
    }
}
