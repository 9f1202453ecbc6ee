/*
 * Runs one small callback body picked by an integer selector that is fixed at construction, so
 * many call sites can share one Function1 class. The JsonBuilder branches set flags on a
 * kotlinx.serialization Json configuration block and return Unit. The SemanticsPropertyReceiver
 * branches mark a Compose node as hidden from accessibility services, as disabled, or as both. Two
 * branches format a Byte as two lowercase hex digits, and one returns a TerminalRun's text. If the
 * argument's type does not match the selector's branch, the cast throws ClassCastException.
 */
package com.obdavan.remote.controller.reminder

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.invisibleToUser
import app.terminal.TerminalRun
import kotlinx.serialization.json.JsonBuilder

// Runs one of several small shared callbacks, chosen by selector.
class ReminderFunctionDispatcher(val selector: Int) : Function1<Any?, Any?> {
    /**
     * The selector is a val, so an instance runs the same branch on every call. Any value outside
     * 0 to 28, negatives included, falls to the else branch.
     */
    override fun invoke(p1: Any?): Any? = when (selector) {
        // Branches 0 to 7 are the Json settings and the hex digit of the files they name.
        0 -> { // AliyunVendorNotificationContract
            val builder = p1 as JsonBuilder
            builder.isLenient = false
            builder.ignoreUnknownKeys = true
            // An assignment is not an expression in Kotlin, so Unit is written out to give this
            // branch a value.
            Unit
        }
        1 -> { // ProgramNotificationContract
            (p1 as JsonBuilder).ignoreUnknownKeys = false
            Unit
        }
        2 -> { // ReminderBackgroundSync
            val builder = p1 as JsonBuilder
            builder.ignoreUnknownKeys = false
            builder.encodeDefaults = true
            Unit
        }
        3 -> { // ReminderComputerNames
            (p1 as JsonBuilder).explicitNulls = false
            Unit
        }
        // Selectors 4 and 5 share one body: defaults are left out when encoding, and unknown keys
        // are skipped when decoding.
        4, 5 -> { // ReminderInboxStore
            val builder = p1 as JsonBuilder
            builder.encodeDefaults = false
            builder.ignoreUnknownKeys = true
            Unit
        }
        // Java's Formatter prints a negative Byte as its unsigned value, so 10 gives "0a" and -1
        // gives "ff".
        6 -> "%02x".format(p1 as Byte) // ReminderNotificationKey
        7 -> { // ReminderWakeContract
            val builder = p1 as JsonBuilder
            builder.ignoreUnknownKeys = false
            builder.explicitNulls = true
            Unit
        }
        8 -> (p1 as SemanticsPropertyReceiver).invisibleToUser()
        9 -> (p1 as SemanticsPropertyReceiver).invisibleToUser()
        10 -> (p1 as SemanticsPropertyReceiver).disabled()
        11 -> (p1 as SemanticsPropertyReceiver).invisibleToUser()
        12 -> (p1 as SemanticsPropertyReceiver).disabled()
        13 -> (p1 as SemanticsPropertyReceiver).invisibleToUser()
        // Both markers are applied to the same receiver.
        14 -> {
            (p1 as SemanticsPropertyReceiver).invisibleToUser()
            (p1 as SemanticsPropertyReceiver).disabled()
        }
        15 -> (p1 as SemanticsPropertyReceiver).disabled()
        // Uses the same flags as selector 18: nulls are omitted, defaults are written and unknown
        // keys are tolerated.
        16 -> {
            val builder = p1 as JsonBuilder
            builder.explicitNulls = false
            builder.encodeDefaults = true
            builder.ignoreUnknownKeys = true
            Unit
        }
        17 -> {
            (p1 as JsonBuilder).explicitNulls = true
            Unit
        }
        18 -> {
            val builder = p1 as JsonBuilder
            builder.explicitNulls = false
            builder.encodeDefaults = true
            builder.ignoreUnknownKeys = true
            Unit
        }
        19 -> {
            (p1 as JsonBuilder).explicitNulls = false
            Unit
        }
        // Masking with 255 widens the byte to 0..255 first, so -1 becomes 255 and formats as "ff",
        // the same text selector 6 produces.
        20 -> "%02x".format((p1 as Byte).toInt() and 255)
        21 -> {
            (p1 as JsonBuilder).explicitNulls = false
            Unit
        }
        22 -> {
            (p1 as JsonBuilder).explicitNulls = false
            Unit
        }
        23 -> {
            val builder = p1 as JsonBuilder
            builder.explicitNulls = false
            builder.ignoreUnknownKeys = true
            builder.encodeDefaults = true
            Unit
        }
        24 -> {
            val builder = p1 as JsonBuilder
            builder.explicitNulls = true
            builder.ignoreUnknownKeys = true
            Unit
        }
        // Unlike the builder and semantics branches, this one hands the caller a value: the run's
        // text property.
        25 -> (p1 as TerminalRun).text
        26 -> {
            val builder = p1 as JsonBuilder
            builder.explicitNulls = false
            builder.encodeDefaults = true
            Unit
        }
        27 -> {
            (p1 as JsonBuilder).explicitNulls = false
            Unit
        }
        28 -> (p1 as SemanticsPropertyReceiver).disabled()
        else -> (p1 as SemanticsPropertyReceiver).invisibleToUser()
    }
}
