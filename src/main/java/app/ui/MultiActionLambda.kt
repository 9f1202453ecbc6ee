/*
 * Packs many unrelated one-argument lambdas into one class, chosen by mode. The branches hide or
 * mark accessibility semantics, draw key-bar icons, return tab or Long keys, set up a JSON
 * decoder, prune usage preferences, or pick a dispatcher out of a coroutine context. Every branch
 * casts its untyped argument, so passing the wrong kind for a mode throws ClassCastException.
 */
package app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.terminal.TerminalTab
import app.usage.UsageStats
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.JsonBuilder

/**
 * Modes 0 to 8 each have a branch; any other value falls through to the dispatcher lookup.
 */
class MultiActionLambda(val mode: Int) :
        Function1<Any?, Any?> {
    /**
     * The UsageStats argument is not kept; it only selects the preference-pruning branch, mode 8.
     */
    constructor(usageStats: UsageStats) : this(8)

    override fun invoke(p0: Any?): Any? {
        when (mode) {
            0 -> {
                val semanticsPropertyReceiver = p0 as SemanticsPropertyReceiver
                AccessibilityHelper.hideFromAccessibility(semanticsPropertyReceiver)
                return Unit
            }
            1 -> {
                // Left-pointing chevron drawn as two strokes
                val drawScope = p0 as DrawScope
                with(drawScope) {
                    // Every point scales by width alone, so with width 100 the strokes go from
                    // (65,15) to the tip (30,50) and on to (65,85).
                    val width = size.width
                    val color = ThemeColors.keyBarText
                    val right = 0.65F * width
                    val top = Offset(right, 0.15F * width)
                    val left = width * 0.3F
                    val middle = width * 0.5F
                    val tip = Offset(left, middle)
                    drawLine(color, top, tip, 2.dp.toPx(), StrokeCap.Round)
                    drawLine(color, Offset(left, middle), Offset(right, width * 0.85F), 2.dp.toPx(), StrokeCap.Round)
                }
                return Unit
            }
            2 -> {
                // Three dots stacked vertically
                val drawScope = p0 as DrawScope
                with(drawScope) {
                    // Dots sit at 20%, 50% and 80% of the height, centred horizontally, with a
                    // 1.6dp radius.
                    for (i in 0 until 3) {
                        drawCircle(
                            ThemeColors.keyBarText,
                            1.6.dp.toPx(),
                            Offset(size.width / 2, (i * 0.3F + 0.2F) * size.height)
                        )
                    }
                }
                return Unit
            }
            3 -> {
                // Passes the Long straight back, so the value is its own key.
                return p0 as Long
            }
            4 -> {
                // Modes 4 and 5 both return the tab's id.
                val entry = p0 as TerminalTab
                return entry.id
            }
            5 -> {
                val entry = p0 as TerminalTab
                return entry.id
            }
            6 -> {
                val semanticsPropertyReceiver = p0 as SemanticsPropertyReceiver
                AccessibilityHelper.markSemantics(semanticsPropertyReceiver)
                return Unit
            }
            7 -> {
                val builder = p0 as JsonBuilder
                // Lets decoding skip JSON fields with no matching property instead of failing.
                builder.ignoreUnknownKeys = true
                return Unit
            }
            8 -> {
                // Keeps only today's entry in every set-valued preference and stores how many remain
                val preferences = p0 as MutablePreferences
                val countKey = UsageStats.countKey
                var count = 0L
                for (entry in preferences.asMap().entries) {
                    if (entry.value is Set<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val key = entry.key as Preferences.Key<Set<String>>
                        val value = entry.value as Set<*>
                        // Today's day string comes from UsageStats.formatDay and is compared
                        // against each set's members.
                        val today = UsageStats.formatDay(System.currentTimeMillis())
                        // Example: {"x", today} becomes {today} and counts one; a set without
                        // today is removed entirely.
                        if (value.contains(today)) {
                            preferences[key] = setOf(today)
                            count += 1L
                            continue
                        }
                        preferences.remove(key)
                    }
                }
                // With no set kept, the count key is removed rather than stored as zero.
                if (count == 0L) {
                    preferences.remove(countKey)
                } else {
                    preferences[countKey] = count
                }
                // This branch works only by editing the preferences and returns null.
                return null
            }
            else -> {
                // Returns the element when it is a CoroutineDispatcher, otherwise null.
                val element = p0 as CoroutineContext.Element
                return element as? CoroutineDispatcher
            }
        }
    }
}
