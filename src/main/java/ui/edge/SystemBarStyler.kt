/*
 * Makes a window draw edge to edge and styles its status and navigation bars from two PriceOffer
 * values. Each bar's colour is chosen by its light flag and contrast enforcement is turned off.
 * Then an insets controller picked by API level sets the bar icon appearance.
 */
package ui.edge

import compat.WindowHelper
import insets.InsetsControllerApi30
import insets.LegacyInsetsController
import util.AtomicCounterHolder

import android.os.Build
import android.view.View
import android.view.Window

class SystemBarStyler {
    fun apply(
        statusBarStyle: PriceOffer,
        navigationBarStyle: PriceOffer,
        window: Window,
        view: View,
        lightStatus: Boolean,
        lightNav: Boolean,
    ) {
        WindowHelper.setDecorFitsSystemWindows(window, false)
        // When lightStatus is true, secondaryScrim is used, and otherwise scrim. The navigation
        // bar below follows the same rule with lightNav.
        window.statusBarColor = if (lightStatus) {
            statusBarStyle.secondaryScrim
        } else {
            statusBarStyle.scrim
        }
        window.navigationBarColor = if (lightNav) {
            navigationBarStyle.secondaryScrim
        } else {
            navigationBarStyle.scrim
        }
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        // From API 30 (R), the window's own insetsController is wrapped and given the window.
        // Earlier levels build LegacyInsetsController from the window itself.
        val controller = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                InsetsControllerApi30(window.insetsController, AtomicCounterHolder(view)).apply {
                    this.window = window
                }
            }

            else -> LegacyInsetsController(window, AtomicCounterHolder(view))
        }
        controller.setLightStatusBars(!lightStatus)
        controller.setLightNavigationBars(!lightNav)
    }
}
