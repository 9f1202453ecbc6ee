/*
 * Returns one of four MainActivity values, chosen by the kind fixed at construction, so one class
 * can act as several zero-argument suppliers.
 */
package app.remote.ui

import com.obdavan.remote.controller.MainActivity

class MainActivityFactoryProvider(
    val host: MainActivity,
    val kind: Int
) : () -> Any? {
    /**
     * Any kind other than 0, 1 or 2 falls through to the activity's default creation extras.
     */
    operator override fun invoke(): Any? = when (kind) {
        KIND_FACTORY    -> host.defaultViewModelProviderFactory
        KIND_PEEKED     -> host.cachedHostsPeekedFuture()
        KIND_SHOWN_INT  -> host.lastShownNotificationInterventionKey()
        else            -> host.defaultViewModelCreationExtras
    }
    companion object {
        private const val KIND_FACTORY   = 0
        private const val KIND_PEEKED    = 1
        private const val KIND_SHOWN_INT = 2
    }
}
