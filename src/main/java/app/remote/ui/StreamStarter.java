/*
 * Two-argument composable callback that holds the fourteen inputs of the remote video view. It
 * hands them, in one call, to RemoteScreenComposables.RemoteVideoView, together with the Composer
 * from the first argument and a fixed changed value. Nothing is read or altered on the way, so the
 * view receives exactly the objects captured at construction, including the WebRTC VideoTrack it
 * renders.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import app.controller2.Modifier2;
import remote.session.ViewportRect;
import remote.session.ViewportState;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.webrtc.VideoTrack;

public final class StreamStarter implements Function2 {

    public final VideoTrack track;
    public final ControllerViewModel viewModel;
    public final RendererHolder connection;
    public final ViewportState settings;
    /**
     * onEvent takes one argument and onSend takes two; both reach the view unchanged.
     */
    public final Function1 onEvent;
    public final Function2 onSend;
    public final Modifier2 sessionCtl;
    public final boolean enabled;
    /**
     * firstRect and secondRect share a type, as do onStop and onClose, so swapping either pair
     * still compiles but mixes up the view's behaviour.
     */
    public final ViewportRect firstRect;
    public final ViewportRect secondRect;
    public final VideoTrackRenderer extra;
    public final Function0 onStop;
    public final R4.k_2 config;
    public final Function0 onClose;

    public StreamStarter(VideoTrack track, ControllerViewModel viewModel, RendererHolder connection, ViewportState settings, Function1 onEvent, Function2 onSend, Modifier2 sessionCtl, boolean enabled, ViewportRect firstRect, ViewportRect secondRect, VideoTrackRenderer extra, Function0 onStop, R4.k_2 config, Function0 onClose, int flags) {
        this.track = track;
        this.viewModel = viewModel;
        this.connection = connection;
        this.settings = settings;
        this.onEvent = onEvent;
        this.onSend = onSend;
        this.sessionCtl = sessionCtl;
        this.enabled = enabled;
        this.firstRect = firstRect;
        this.secondRect = secondRect;
        this.extra = extra;
        this.onStop = onStop;
        this.config = config;
        this.onClose = onClose;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).getClass();
        int changed = q0.d_2.e0(113249281);
        VideoTrack track = this.track;
        ControllerViewModel viewModel = this.viewModel;
        RendererHolder connection = this.connection;
        ViewportState settings = this.settings;
        Function1 onEvent = this.onEvent;
        Function2 onSend = this.onSend;
        Modifier2 sessionCtl = this.sessionCtl;
        boolean enabled = this.enabled;
        ViewportRect firstRect = this.firstRect;
        ViewportRect secondRect = this.secondRect;
        VideoTrackRenderer extra = this.extra;
        Function0 onStop = this.onStop;
        R4.k_2 config = this.config;
        Function0 onClose = this.onClose;
        // The argument order must match the parameter order of RemoteVideoView exactly, with
        // composer and changed last.
        RemoteScreenComposables.RemoteVideoView(track, viewModel, connection, settings, onEvent, onSend, sessionCtl, enabled, firstRect, secondRect, extra, onStop, config, onClose, composer, changed);
        return Unit.INSTANCE;
    }
}
