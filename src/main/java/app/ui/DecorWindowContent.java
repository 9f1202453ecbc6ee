/*
 * Composes window content in two steps. First it finds the host view's parent, takes its Window
 * when that parent is a z1.q_2, and registers an ActionThunk built from the window through
 * q0.d_2.k. Then it provides onSelect, context and configuration through q0.d_2.b and composes
 * ControllerLayoutContent inside, using the remaining stored values.
 */
package app.ui;

import app.support.ActionThunk;
import app.remote.ui.ControllerLayoutContent;
import app.state.FloatAnimator;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class DecorWindowContent implements e5.e_2 {
    public final C0.q_2 modifier;
    public final Context context;
    public final Configuration configuration;
    public final boolean darkTheme;
    public final String title;
    public final e5.f onBack;
    public final y0.a_2 content;
    public final e5.c_2 onSelect;
    public final FloatAnimator state;
    public final String subtitle;
    public final e5.f onNext;

    public DecorWindowContent(e5.c_2 function1, Context context, Configuration configuration, C0.q_2 modifier, FloatAnimator floatAnimator, boolean z, String str, String str2, e5.f function3, e5.f function32, y0.a_2 composableLambda) {
        this.onSelect = function1;
        this.context = context;
        this.configuration = configuration;
        this.modifier = modifier;
        this.state = floatAnimator;
        this.darkTheme = z;
        this.title = str;
        this.subtitle = str2;
        this.onBack = function3;
        this.onNext = function32;
        this.content = composableLambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        // When the low two bits of the flags equal 2 (for example 6 & 3 = 2) and composer.F()
        // returns true, only composer.T() runs and nothing else is composed.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.F()) {
            composer.T();
        } else {
            ViewParent parent = ((View) composer.m(AndroidCompositionLocals_androidKt.f_2)).getParent();
            // window is null when the parent is not a z1.q_2. That null is still wrapped in the
            // ActionThunk.
            Window window = parent instanceof z1.q_2 ? ((z1.q_2) parent).getWindow_2() : null;
            composer.Z(1478987321);
            boolean changed = composer.j(window);
            Object remembered = composer.O();
            // A new ActionThunk is built only when window differs from the stored value or nothing
            // is stored yet (q0.l_2.a). Otherwise the stored thunk is reused, so the effect gets
            // the same object across calls.
            if (changed || remembered == q0.l_2.a) {
                remembered = new ActionThunk(20, window);
                composer.j0(remembered);
            }
            e5.a_2 effect = (e5.a_2) remembered;
            composer.s(false);
            q0.d_2.k(effect, composer);
            q0.h0_2[] providedValueArr = {Credential.localOnSelect.a(this.onSelect), AndroidCompositionLocals_androidKt.b.a(this.context), AndroidCompositionLocals_androidKt.a.a(this.configuration)};
            e5.f composableLambda = this.onNext;
            q0.d_2.b(providedValueArr, y0.f.b(1144283347, new ControllerLayoutContent(this.modifier, this.state, this.darkTheme, this.title, this.subtitle, this.onBack, composableLambda, this.content), composer), composer, 56);
        }
        return R4.A_2.a;
    }
}
