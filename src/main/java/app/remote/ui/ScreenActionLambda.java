/*
 * Two-argument callable that renders one of eleven composable branches, chosen by kind, from three
 * stored slots: first, second and action. invoke casts the slots to the types that kind needs,
 * passes flags with bit 0 set through q0.d_2.e0, and returns R4.A_2.a. The slots mean different
 * things per kind, so a constructor's kind must match the objects it is given or invoke fails with
 * ClassCastException.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

import java.time.Instant;
import java.util.List;

public final class ScreenActionLambda implements e5.e_2 {
    /**
     * Values 0 to 9 pick a named case; 10, and any other value, fall to the default branch.
     */
    public final int kind;
    public final Object first;
    public final int flags;
    public final Object second;
    public final R4.e_2 action;

    /**
     * Takes flags first and kind second, unlike the third constructor, so swapping the two ints
     * silently selects another branch.
     */
    public ScreenActionLambda(int flags, int kind, e5.a_2 action, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.action = action;
        this.second = second;
        this.flags = flags;
    }

    /**
     * Fixes kind at 10, so invoke always takes the default branch; the last int argument is
     * ignored.
     */
    public ScreenActionLambda(int flags, e5.a_2 action, e5.a_2 first, C0.q_2 second, int unused) {
        this.kind = 10;
        this.flags = flags;
        this.action = action;
        this.first = first;
        this.second = second;
    }

    /**
     * Fills the same fields as the first constructor, but in the order first, second, action,
     * flags, kind, and with action typed as R4.e_2.
     */
    public ScreenActionLambda(Object first, Object second, R4.e_2 action, int flags, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.action = action;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        switch (kind) {
            case 0: {
                List items = (List) first;
                ControllerViewModel viewModel = (ControllerViewModel) second;
                e5.a_2 callback = (e5.a_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).intValue();
                // flags | 1 sets bit 0, so flags 4 becomes 5 and flags 5 stays 5.
                ListScreens.ControllerItemList(items, viewModel, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 1: {
                List items = (List) first;
                C0.q_2 modifier = (C0.q_2) second;
                e5.c_2 callback = (e5.c_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).getClass();
                ListScreens.ItemList(items, modifier, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 2: {
                List items = (List) first;
                e5.c_2 onChange = (e5.c_2) second;
                e5.a_2 callback = (e5.a_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).intValue();
                ListScreens.EditableItemList(items, onChange, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 3: {
                ScreenPresentation presentation = (ScreenPresentation) first;
                C0.q_2 modifier = (C0.q_2) second;
                e5.a_2 callback = (e5.a_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).intValue();
                PresentationScreens.PresentationContent(presentation, modifier, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 4: {
                devices.DeviceSummary device = (devices.DeviceSummary) first;
                Instant timestamp = (Instant) second;
                e5.a_2 callback = (e5.a_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).getClass();
                DeviceScreens.DeviceItem(device, timestamp, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 5: {
                // For this kind, action is passed before second, so the modifier sits in the third
                // position; kinds 7 and 8 use the same order.
                devices.DeviceRemovalNotice notice = (devices.DeviceRemovalNotice) first;
                e5.a_2 callback = (e5.a_2) action;
                C0.q_2 modifier = (C0.q_2) second;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).getClass();
                DeviceScreens.DeviceRemovalBanner(notice, callback, modifier, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 6: {
                IconSpec icon = (IconSpec) first;
                String label = (String) second;
                e5.a_2 callback = (e5.a_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).intValue();
                IconButtons.LabeledIconButton(icon, label, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 7: {
                String title = (String) first;
                e5.a_2 callback = (e5.a_2) action;
                y0.a_2 content = (y0.a_2) second;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).getClass();
                common.Sections.TitledSection(title, callback, content, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 8: {
                app.login.CodeEntry entry = (app.login.CodeEntry) first;
                e5.a_2 callback = (e5.a_2) action;
                e5.c_2 onChange = (e5.c_2) second;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).intValue();
                login.CodeEntryScreens.CodeEntryForm(entry, callback, onChange, composer, q0.d_2.e0(flags | 1));
                break;
            }
            case 9: {
                app.net.PreviewUiState state = (app.net.PreviewUiState) first;
                app.net.PreviewSession session = (app.net.PreviewSession) second;
                e5.a_2 callback = (e5.a_2) action;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).getClass();
                app.ui.RemoteScreens.PreviewScreen(state, session, callback, composer, q0.d_2.e0(flags | 1));
                break;
            }
            // Reached for kind 10 and any unlisted kind. flags goes to ActionScreen as its first
            // argument, and the last argument is built from 1 alone rather than flags | 1.
            default: {
                e5.a_2 callback = (e5.a_2) action;
                e5.a_2 firstCallback = (e5.a_2) first;
                C0.q_2 modifier = (C0.q_2) second;
                q0.o_2 composer = (q0.o_2) rawComposer;
                ((Integer) rawChanged).getClass();
                int composeFlags = q0.d_2.e0(1);
                app.ui.RemoteScreens.ActionScreen(flags, callback, firstCallback, modifier, composer, composeFlags);
                break;
            }
        }
        // Every branch ends here, so the return value never depends on kind.
        return R4.A_2.a;
    }
}
