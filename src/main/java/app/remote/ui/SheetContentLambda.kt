/*
 * Composable content with two shapes, chosen by a mode fixed in the constructor. Mode 0 draws a
 * clipped 48 dp icon button that is disabled while busy or while an error message is present, and
 * hands clicks to a remembered item action. Mode 1 re-provides a captured context, configuration
 * and density and renders a sheet body from a model and callbacks. The untyped fields hold
 * different objects per mode, so each branch casts them back to what its constructor stored.
 */
package app.remote.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import shapes.CornerShape
import tasks.ActionScope

class SheetContentLambda : Function3<Any?, Any?, Any?, Unit> {
        val primaryCallback: Function1<Any?, Any?>
        val secondaryCallback: Function1<Any?, Any?>
        /**
         * Each of these fields holds the item named before or after "Or" depending on mode; only
         * the branch for the matching mode may cast them.
         */
        val shapeOrContext: Any?
        val scopeOrConfiguration: Any?
        val busyOrDensity: Any?
        val errorOrModel: Any?
        val stateOrDismiss: Any?
        val stateOrSelect: Any?
        val mode: Int

        /**
         * Mode 0 stores the button's shape and action scope, two callbacks, and the busy state,
         * error state and two further states.
         */
        constructor(shape: CornerShape, scope: ActionScope, f3: Function1<Any?, Any?>, f4: Function1<Any?, Any?>, s1: MutableState<Boolean>, s2: State<String?>, s3: MutableState<*>, s4: MutableState<*>) {
            mode = 0
            shapeOrContext = shape
            scopeOrConfiguration = scope
            primaryCallback = f3
            secondaryCallback = f4
            busyOrDensity = s1
            errorOrModel = s2
            stateOrDismiss = s3
            stateOrSelect = s4
        }

        /**
         * Mode 1 stores the environment to re-provide, plus the sheet model and four callbacks for
         * the sheet body.
         */
        constructor(f1: Context, f2: Configuration, f3: Density, f4: SheetModel, f5: Function1<Any?, Any?>, f6: Function1<Any?, Any?>, f7: () -> Unit, f8: Function1<Any?, Any?>) {
            mode = 1
            shapeOrContext = f1
            scopeOrConfiguration = f2
            busyOrDensity = f3
            errorOrModel = f4
            primaryCallback = f5
            secondaryCallback = f6
            stateOrDismiss = f7
            stateOrSelect = f8
        }

        /**
         * Neither branch reads the three arguments.
         */
        @Suppress("UNCHECKED_CAST")
        override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
            when (mode) {
                0 -> {
                    val shape = shapeOrContext as CornerShape
                    val scope = scopeOrConfiguration as ActionScope
                    val busy = busyOrDensity as MutableState<Boolean>
                    val error = errorOrModel as State<String?>
                    val thirdState = stateOrDismiss as MutableState<*>
                    val fourthState = stateOrSelect as MutableState<*>
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // Reading both states here recomposes the button when busy toggles or an
                        // error appears; busy false with a null error gives enabled true, and any
                        // non-null error disables it.
                        val enabled = !busy.value && error.value == null
                        val buttonModifier = ControllerStyle.describedBy(
                            Modifier.size(48.dp).clip(shape)
                                .background(ControllerStyle.scrimColor.copy(alpha = 0.78f), RectangleShape),
                            2131691079
                        )
                        // The click action is rebuilt only when the scope or a callback changes;
                        // the states go in as objects, so a remembered action still sees their
                        // current values.
                        val onClick = remember(scope, primaryCallback, secondaryCallback) {
                            ItemClickAction(scope, primaryCallback, busy, thirdState, fourthState, secondaryCallback)
                        }
                        IconButton(
                            onClick = onClick,
                            modifier = buttonModifier,
                            enabled = enabled,
                            content = IconContent(busy, 0, error)
                        )
                    }
                }
                else -> {
                    // The sheet body sees the captured context, configuration and density rather
                    // than those of the composition it is called from.
                    CompositionLocalProvider(
                        LocalContext provides (shapeOrContext as Context),
                        LocalConfiguration provides (scopeOrConfiguration as Configuration),
                        LocalDensity provides (busyOrDensity as Density),
                        content = SheetBody(
                            errorOrModel as SheetModel,
                            primaryCallback,
                            secondaryCallback,
                            stateOrDismiss as () -> Unit,
                            stateOrSelect as Function1<Any?, Any?>
                        )
                    )
                }
            }
        }
    }
