package remote.session

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import app.remote.ui.StateSetter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureDispatcherTest {
    @Test
    fun endsPassTheDeltaPinchAndScaleTheirSecondValueAndRecognizerKindsNothing() {
        val calls = mutableListOf<String>()
        fun point(name: String): (Offset) -> Any? = { calls.add("$name ${it.x},${it.y}") }
        fun pair(name: String): PointFloatAction = { p, second ->
            calls.add("$name ${p.x},${p.y} " + if (second is Offset) "${second.x},${second.y}" else second)
        }
        val tapped = mutableStateOf<Any?>(null)
        val dispatcher = GestureDispatcher(
            ApplicationProvider.getApplicationContext<Application>(),
            point("startPrimary"), point("startSecondary"), point("endPrimary"), point("endSecondary"),
            pair("scaleAt"), StateSetter(mutableStateOf(null), mutableStateOf(null), tapped, 0), pair("scaleBy"),
            { calls.add("cancel") }, point("hover"), pair("pinch"), { calls.add("reset") }, { calls.add("finish") },
        )
        dispatcher.dispatch(
            listOf(
                Action(GestureType.TOUCH_END_PRIMARY, Point(1.0, 2.0), delta = Point(3.0, 4.0)),
                Action(GestureType.PINCH, Point(5.0, 6.0), delta = Point(7.0, 8.0)),
                Action(GestureType.SCALE_BY, Point(1.0, 1.0), factor = 2.0),
                Action(GestureType.SCROLL, Point(0.0, 0.0)),
                Action(GestureType.TAP, Point(9.0, 9.0)),
            ),
        )
        assertEquals(listOf("endPrimary 3.0,4.0", "pinch 5.0,6.0 7.0,8.0", "scaleBy 1.0,1.0 2.0"), calls)
        assertEquals(null to Offset(9f, 9f), tapped.value)
    }
}
