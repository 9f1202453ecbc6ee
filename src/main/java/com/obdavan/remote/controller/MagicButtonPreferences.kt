package com.obdavan.remote.controller

import kotlinx.serialization.Serializable

// Controller-side preferences for the remote keyboard's quick "magic buttons".
//
//  - magicButtonsWithKeyboard: whether the quick buttons are shown with the
//    remote keyboard.
//
//  - magicButtonUsage: per-button use counts keyed by button id.
@Serializable
data class MagicButtonPreferences(
    val magicButtonsWithKeyboard: Boolean = false,
    val magicButtonUsage: Map<String, Int> = emptyMap()
) {
    /**
     * Construction and decoding throw IllegalArgumentException for an unknown id or a count
     * outside 1..100. An empty map passes, but a zero count is rejected.
     */
    init {
        // Only known button ids, each with a count from 1 to 100.
        require(magicButtonUsage.all { (key, value) ->
            key in setOf("enter", "ctrl-a", "ctrl-c", "ctrl-v", "tab") && value in 1..100
        })
    }
}
