package app.remote.ui

import com.obdavan.remote.controller.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * showAll overrides the count in both the loading and idle states.
 */
class CounterButtonContent(
    private val remaining: Long,
    private val loading: Boolean,
    private val showAll: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p1: RowScope,
        p2: Composer,
        p3: Int,
    ) {
        // The body is skipped only when nothing changed and the composer allows skipping.
        if ((p3 and 17) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        } else if (loading) {
            // Each branch has its own group key so Compose keeps their slots apart; every start
            // needs its matching end call.
            p2.startReplaceableGroup(-2117170933)
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, p2)
            Spacer(Modifier.width(10.dp), p2)
            Text(
                if (showAll) keyedStringRes(-483932940, R.string.advanced_counter_loading_all, composer = p2) else keyedStringRes(
                    -483931466,
                    R.string.advanced_counter_loading,
                    composer = p2,
                ),
                composer = p2,
            )
            p2.endReplaceableGroup()
        } else {
            p2.startReplaceableGroup(-483928651)
            Text(
                if (showAll) {
                    keyedStringRes(-483928207, R.string.advanced_counter_all, composer = p2)
                } else {
                    // remaining is narrowed to Int for the plural, so values above Int.MAX_VALUE
                    // wrap. Zero or negative shows the plain view label.
                    if (remaining > 0L) quantityString(R.plurals.advanced_counter_users, remaining.toInt(), arrayOf<Any>(remaining.toInt()), composer = p2) else keyedStringRes(
                        -483923661,
                        R.string.advanced_counter_view,
                        composer = p2,
                    )
                },
                composer = p2,
            )
            p2.endReplaceableGroup()
        }
    }
}
