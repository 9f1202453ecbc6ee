package app.account

import app.remote.ui.ResourceString

/**
 * One cell of a plan comparison row: the text shown for that plan, or null when the plan lacks
 * the feature.
 */
data class Icon(val label: ResourceString?)
