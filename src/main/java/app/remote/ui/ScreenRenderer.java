/*
 * Captures every argument of AppBarComponents.ControllerScreenContent so the controller screen can
 * be drawn by calling this object with a Composer. The constructor copies each parameter into a
 * same-named final field. invoke forwards all of them unchanged in the same order, adding only the
 * composer and a changed value. Nothing is computed or checked here, so whatever the fields held
 * at construction is what the screen receives on every invocation.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import app.account.SessionPlanLimits;
import app.session.ConnectionNetworkSnapshot;
import app.session.PrivacyScreenState;
import app.session.SessionPrompt;
import app.remote.ui.StreamState;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenRenderer implements Function2 {
    public final boolean enabled;
    public final String title;
    public final String subtitle;
    public final boolean showBadge;
    public final boolean visible;
    public final int count;
    public final boolean selected;
    public final boolean busy;
    public final ActionItem item;
    public final RemotePowerUiState powerState;
    public final boolean ready;
    public final StreamState streamState;
    public final Function1 onSelect;
    public final Function0 onBack;
    public final boolean loading;
    public final Function1 onChange;
    public final boolean checked;
    public final SessionPrompt prompt;
    public final Function1 onPrompt;
    public final PrivacyScreenState privacy;
    public final Function1 onPrivacy;
    public final boolean active;
    public final Function1 onActive;
    public final ConnectionNetworkSnapshot snapshot;
    public final boolean expanded;
    public final Function1 onExpand;
    public final Function1 onRetry;
    public final Function1 onDismiss;
    public final String sessionId;
    public final ActionItem label;
    public final Function1 onClick;
    /**
     * badge is a boxed Integer and may be null, unlike the primitive count; a null is passed on to
     * the screen as is.
     */
    public final Integer badge;
    public final SessionPlanLimits limits;
    public final boolean pinned;
    public final RemoteMediaChoices choices;
    public final Function1 onFps;
    public final Function1 onQuality;
    public final Function1 onResolution;
    public final Function0 onCustom;
    public final Function1 onTraffic;
    public final Function0 onFitScreen;
    public final Function0 onReset;
    public final Function0 onApply;
    public final C0.q_2 modifier;
    public final Function0 onMore;
    /**
     * items is a raw List and content a Function2 chosen by the caller; both are handed on exactly
     * as stored.
     */
    public final List items;
    public final Function2 content;

    /**
     * Parameter order is the contract: it matches the field list and the argument list of
     * ControllerScreenContent, so adding or moving a parameter means changing all three together.
     * Callbacks such as onSelect, onBack and onApply are only stored and forwarded here, never
     * called.
     */
    public ScreenRenderer(boolean enabled, String title, String subtitle, boolean showBadge, boolean visible,
            int count, boolean selected, boolean busy, ActionItem item, RemotePowerUiState powerState,
            boolean ready, StreamState streamState, Function1 onSelect, Function0 onBack,
            boolean loading, Function1 onChange, boolean checked, SessionPrompt prompt, Function1 onPrompt,
            PrivacyScreenState privacy, Function1 onPrivacy, boolean active, Function1 onActive,
            ConnectionNetworkSnapshot snapshot, boolean expanded, Function1 onExpand, Function1 onRetry,
            Function1 onDismiss, String sessionId, ActionItem label, Function1 onClick, Integer badge,
            SessionPlanLimits limits, boolean pinned, RemoteMediaChoices choices, Function1 onFps,
            Function1 onQuality, Function1 onResolution, Function0 onCustom, Function1 onTraffic,
            Function0 onFitScreen, Function0 onReset, Function0 onApply, C0.q_2 modifier,
            Function0 onMore, List items, Function2 content, int defaultsMask) {
        // Every field is final and assigned once, so each instance is a fixed snapshot; different
        // screen state needs a new ScreenRenderer.
        this.enabled = enabled;
        this.title = title;
        this.subtitle = subtitle;
        this.showBadge = showBadge;
        this.visible = visible;
        this.count = count;
        this.selected = selected;
        this.busy = busy;
        this.item = item;
        this.powerState = powerState;
        this.ready = ready;
        this.streamState = streamState;
        this.onSelect = onSelect;
        this.onBack = onBack;
        this.loading = loading;
        this.onChange = onChange;
        this.checked = checked;
        this.prompt = prompt;
        this.onPrompt = onPrompt;
        this.privacy = privacy;
        this.onPrivacy = onPrivacy;
        this.active = active;
        this.onActive = onActive;
        this.snapshot = snapshot;
        this.expanded = expanded;
        this.onExpand = onExpand;
        this.onRetry = onRetry;
        this.onDismiss = onDismiss;
        this.sessionId = sessionId;
        this.label = label;
        this.onClick = onClick;
        this.badge = badge;
        this.limits = limits;
        this.pinned = pinned;
        this.choices = choices;
        this.onFps = onFps;
        this.onQuality = onQuality;
        this.onResolution = onResolution;
        this.onCustom = onCustom;
        this.onTraffic = onTraffic;
        this.onFitScreen = onFitScreen;
        this.onReset = onReset;
        this.onApply = onApply;
        this.modifier = modifier;
        this.onMore = onMore;
        this.items = items;
        this.content = content;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // The second argument is unboxed and dropped. Only the Composer is used, and a non-Number
        // second argument would throw ClassCastException.
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // changed is derived from the fixed literal 1 rather than from p2.
        int changed = q0.d_2.e0(1);
        // Arguments follow field order, then composer and changed. title, subtitle and sessionId
        // are all Strings, and item and label are both ActionItem, so swapping same-typed
        // neighbours would still compile and silently mix them up.
        AppBarComponents.ControllerScreenContent(enabled, title, subtitle, showBadge, visible, count, selected, busy,
                item, powerState, ready,
                streamState, onSelect, onBack, loading, onChange, checked, prompt, onPrompt, privacy, onPrivacy,
                active, onActive, snapshot, expanded, onExpand, onRetry, onDismiss, sessionId, label, onClick, badge,
                limits, pinned, choices, onFps, onQuality, onResolution, onCustom, onTraffic, onFitScreen, onReset,
                onApply, modifier, onMore, items, content, composer, changed);
        return Unit.INSTANCE;
    }
}
