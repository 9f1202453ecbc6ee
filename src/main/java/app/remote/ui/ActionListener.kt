/*
 * Runs a supplied callback whenever any link is clicked, ignoring which link it was.
 */
package app.remote.ui

import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

internal class ActionListener(
    private val callback: () -> Unit,
) : LinkInteractionListener {
    override fun onClick(link: LinkAnnotation) = callback()
}
