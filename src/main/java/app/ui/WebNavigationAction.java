/*
 * Back or reload handler for a page in a WebView: kind 0 goes back and any other kind reloads,
 * each falling back to the PreviewSession when the view cannot do it.
 */
package app.ui;

import android.webkit.WebView;
import R4.Unit;
import app.net.PreviewSession;
import app.net.PreviewUiState;

public final class WebNavigationAction implements e5.Function0 {
    public final int kind;
    public final PreviewUiState state;
    public final PreviewSession callbacks;
    public final q0.MutableState webViewRef;

    public WebNavigationAction(PreviewUiState previewUiState, PreviewSession previewSession, q0.MutableState mutableState, int i) {
        this.kind = i;
        this.state = previewUiState;
        this.callbacks = previewSession;
        this.webViewRef = mutableState;
    }

    @Override // e5.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                WebView value = (WebView) this.webViewRef.getValue();
                // Going back needs no problem, a view already set in webViewRef and history; with
                // a problem set the session is reset even if the view could go back.
                if (this.state.problem != null || value == null || !value.canGoBack()) {
                    this.callbacks.reset();
                } else {
                    value.goBack();
                }
                return Unit.INSTANCE;
            default:
                WebView value2 = (WebView) this.webViewRef.getValue();
                PreviewUiState previewUiState = this.state;
                // Reloading also needs a local port; without one, or with a problem or no view,
                // the session reconnects instead.
                if (previewUiState.problem != null || value2 == null || previewUiState.localPort == null) {
                    this.callbacks.reconnect();
                } else {
                    value2.reload();
                }
                return Unit.INSTANCE;
        }
    }
}
