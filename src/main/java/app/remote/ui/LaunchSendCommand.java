/*
 * Acts as a three-argument function. It casts each argument to String and launches a kind 0
 * RemoteSessionCoroutine in the view model's scope with the stored id, returning without waiting
 * for that coroutine.
 */
package app.remote.ui;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.lifecycle.ViewModelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import com.obdavan.remote.controller.ControllerViewModel;

public final class LaunchSendCommand implements Function3 {
    public final ControllerViewModel model;
    public final long id;

    public LaunchSendCommand(ControllerViewModel controllerViewModel, long j) {
        this.model = controllerViewModel;
        this.id = j;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        String str = (String) p0;
        String str2 = (String) p1;
        String str3 = (String) p2;
        // A non-String argument throws ClassCastException before anything is launched. The job
        // belongs to viewModelScope, which is cancelled when the ViewModel is cleared.
        BuildersKt.launch(ViewModelKt.getViewModelScope(this.model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RemoteSessionCoroutine(this.model, this.id, str, str2, str3, null, 0));
        return Unit.INSTANCE;
    }
}
