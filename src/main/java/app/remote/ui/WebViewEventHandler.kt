package app.remote.ui

import android.webkit.WebView
import java.util.Locale

private class WebViewEventHandler(private val callback: (String?) -> Unit) {
    /**
     * Uppercases with Locale.ROOT so the result doesn't depend on the device language, then keeps
     * at most 32 characters. For example, "abc" becomes "ABC".
     */
    fun onTextReceived(s: String) {  callback(s.uppercase(Locale.ROOT).take(32))
    }

    fun onViewReleased(view: WebView)  {
        // The callback is notified before the view is stopped and destroyed.
        callback(null)
        view.stopLoading()
        view.destroy()
    }

}
