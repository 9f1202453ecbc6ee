/*
 * Each click runs the stored action on the WebBridge fixed at construction.
 */
package app.remote.ui

import app.events.ClickEvent
import app.events.OnClickListener

class ActionClickListener(private val action: (WebBridge) -> Unit, private val argument: WebBridge) : OnClickListener {

    override fun onClick(event: ClickEvent) {
        action(argument)         }
}
