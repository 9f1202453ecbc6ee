/*
 * Holds an instant, a time zone and a pattern number as a label source; both label methods pass
 * the whole value to the shared string resolvers.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId

data class DateTimeValue(val instant: Instant, val zone: ZoneId, val pattern: Int) : LabelProvider {

    @Composable
    override fun labelAt(i: Int): String =
        resolveStringComposable(this)

    override fun labelFor(context: Context): String =
        resolveString(this, context)

    override fun toString(): String = "DateTime(instant=$instant, zone=$zone, pattern=$pattern)"
}
