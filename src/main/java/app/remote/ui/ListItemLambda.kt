/*
 * Per caseIndex, either indexes into a captured list or places every Placeable in it during
 * layout. Each placement case puts every child at (0,0), so the children overlap at the parent's
 * origin. The cases differ only in the placement call: place, placeWithLayer, or placeRelative,
 * which mirrors the position in right-to-left layouts.
 */
package app.remote.ui

import androidx.compose.ui.layout.Placeable
import kotlin.jvm.internal.Lambda

class ListItemLambda(val caseIndex: Int, val items: ArrayList<*>) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        return when (caseIndex) {
            // Reads items[arg], discards it and returns null. A non-Number argument throws
            // ClassCastException, and an index outside 0..size−1 throws IndexOutOfBoundsException.
            0, 1 -> {
                (arg as Number).toInt().let { items[it] }
                null
            }
            2 -> {
                val scope = arg as Placeable.PlacementScope
                val n = items.size
                // Each element is cast to Placeable, so any other type throws ClassCastException. An
                // empty list makes no calls.
                for (i in 0 until n) with(scope) { (items[i] as Placeable).place(0, 0) }
                Unit
            }
            3 -> {
                val scope = arg as Placeable.PlacementScope
                // Same as case 2, but each item is placed with a layer.
                items.forEach { it -> with(scope) { (it as Placeable).placeWithLayer(0, 0) } }
                Unit
            }
            4, 6 -> {
                val scope = arg as Placeable.PlacementScope
                items.forEach { it -> with(scope) { (it as Placeable).placeRelative(0, 0) } }
                Unit
            }
            5 -> {
                val scope = arg as Placeable.PlacementScope
                items.forEach { with(scope) { (it as Placeable).place(0, 0) } }
                Unit
            }
            else -> {
                val scope = arg as Placeable.PlacementScope
                val lastIndex = items.lastIndex
                if (lastIndex >= 0) {
                    for (i in 0 until lastIndex + 1) {
                        val item = items[i] as Placeable
                        with(scope) { item.placeRelative(0, 0) }
                        if (i == lastIndex) break
                    }
                }
                Unit
            }
        }
    }
}
