/*
 * Describes an outcome screen: title and body text, tone, and whether rescanning is offered.
 */
package app.login

import app.remote.ui.ActionItem

data class Result(
    val title: ActionItem,
    val body: ActionItem,
    val tone: ApprovedState,
    val offersRescan: Boolean,
)
