package remote.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ViewportMappingTest {
    @Test
    fun bufferFitsWithin4kAreaAndKeepsLargerMatchingSize() {
        val fitted = SurfaceBufferSize(0, 0).fitWithin(7680, 4320)
        assertEquals(3840, fitted.width)
        assertEquals(2160, fitted.height)
        val current = SurfaceBufferSize(1920, 1080)
        assertSame(current, current.fitWithin(1280, 720))
        assertEquals(1280, SurfaceBufferSize(1000, 1000).fitWithin(1280, 720).width)
    }

    @Test
    fun tileLayoutClipsViewportToBoundsInBufferPixels() {
        // A 2x zoomed viewport shifted 100 px left of the bounds: only its visible part is clipped in.
        val layout = TileGridFactory.buildTileLayout(
            ViewportRect(-100.0, 0.0, 2000.0, 1000.0),
            ViewportRect(0.0, 0.0, 1000.0, 500.0),
            1000.0,
            500.0,
            SurfaceBufferSize(1000, 500),
        )
        assertEquals(2f, layout.scaleX)
        assertEquals(50, layout.clipLeft)
        assertEquals(550, layout.clipRight)
        assertEquals(0, layout.clipTop)
        assertEquals(250, layout.clipBottom)
    }

    @Test
    fun twoFingerVerticalDriftScrollsAndPinchScales() {
        val recognizer = GestureRecognizer(8.0, 300L, 50.0)
        recognizer.onPointerDown(0, Point(100.0, 100.0), 0L)
        recognizer.onPointerDown(1, Point(200.0, 100.0), 10L)
        val scroll = recognizer.onPointerMove(mapOf(0 to Point(100.0, 130.0), 1 to Point(200.0, 130.0)))
        assertEquals(listOf(GestureType.SCROLL), scroll.map { it.kind })

        val pinch = GestureRecognizer(8.0, 300L, 50.0)
        pinch.onPointerDown(0, Point(100.0, 100.0), 0L)
        pinch.onPointerDown(1, Point(200.0, 100.0), 200L)
        val actions = pinch.onPointerMove(mapOf(0 to Point(75.0, 100.0), 1 to Point(225.0, 100.0)))
        assertEquals(listOf(GestureType.SCALE_BEGIN, GestureType.SCALE), actions.map { it.kind })
        assertEquals(1.5, actions[1].factor, 1e-9)
    }
}
