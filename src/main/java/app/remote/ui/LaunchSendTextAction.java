/*
 * Acts as a four-argument function. It casts each argument to String and launches a kind 1
 * RemoteSessionCoroutine in the view model's scope with the stored id, passing on the first,
 * second and fourth strings in that order.
 */
package app.remote.ui;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.lifecycle.ViewModelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import com.obdavan.remote.controller.ControllerViewModel;

public final class LaunchSendTextAction implements Function4 {
    public final ControllerViewModel model;
    public final long id;

    public LaunchSendTextAction(ControllerViewModel controllerViewModel, long j) {
        this.model = controllerViewModel;
        this.id = j;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2, Object p3) {
        String str = (String) p0;
        String str2 = (String) p1;
        String str3 = (String) p2;
        String str4 = (String) p3;
        // The launch returns at once. viewModelScope owns the job, so the job ends when that scope
        // is cancelled on ViewModel clearing.
        BuildersKt.launch(ViewModelKt.getViewModelScope(this.model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RemoteSessionCoroutine(this.model, this.id, str, str2, str4, null, 1));
        return Unit.INSTANCE;
    }
}
