/*
 * Holds one of two no-argument actions tied to an item id, and the constructor used picks which
 * one. Mode 0 launches a ViewModelIdCoroutine for the id in the view model's scope. Mode 1 clears
 * a MutableState when that state holds the same id. target is typed Object because it stores
 * either the view model or the state, and each branch casts it back.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.lifecycle.ViewModelKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import app.remote.jobs.ViewModelIdCoroutine;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ClearIfMatchLambda implements Function0 {
    public final int mode;
    public final long itemId;
    public final Object target;

    public ClearIfMatchLambda(long itemId, MutableState target) {
        this.mode = 1;
        this.itemId = itemId;
        this.target = target;
    }

    public ClearIfMatchLambda(ControllerViewModel target, long itemId) {
        this.mode = 0;
        this.target = target;
        this.itemId = itemId;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                ControllerViewModel target = (ControllerViewModel) this.target;
                BuildersKt.launch(ViewModelKt.getViewModelScope(target), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new ViewModelIdCoroutine(target, itemId, null));
                return Unit.INSTANCE;
            }
            default: {
                MutableState target = (MutableState) this.target;
                Long selectedAddressId = (Long) target.getValue();
                // The null test comes first because unboxing a null Long would throw. For example,
                // a state of 42 with itemId 42 is set to null, while a state of 7 is left alone.
                if (selectedAddressId != null && selectedAddressId == this.itemId) {
                    target.setValue(null);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
