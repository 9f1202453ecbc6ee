/*
 * Stores an error string, a PreparePowerUiState and six callbacks, then replays them into
 * RemoteScreensKt.ConfirmDeviceDialog when invoked as a two-argument function. The first call
 * argument is cast to q0.o_2 and passed just before the flags. The second must be a Number and its
 * value is discarded. The flags always come from q0.d_2.e0(1), never from a stored value.
 */
package app.ui;

import app.power.PreparePowerUiState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class KeyInputHandler implements Function2 {
    public final String $error;
    public final PreparePowerUiState $model;
    public final Function0 $onActivate;
    public final Function0 $onBatteryOptimization;
    public final Function0 $onConfirm;
    public final Function0 $onDismiss;
    public final Function0 $onManageAutoStart;
    public final Function0 $onOpenAccessibility;
    public final Function0 $onOpenHelp;
    public final int classId;

    /**
     * Only the second int is kept, as classId. The callbacks reach the dialog in the order they
     * are passed here: accessibility, battery optimization, auto start, help, activate, dismiss.
     */
    public KeyInputHandler(String str, PreparePowerUiState model, Function0 onOpenAccessibility, Function0 onBatteryOptimization, Function0 onManageAutoStart, Function0 onOpenHelp, Function0 onActivate, Function0 onDismiss, int i, int i2) {
        this.classId = i2;
        this.$error = str;
        this.$model = model;
        this.$onOpenAccessibility = onOpenAccessibility;
        this.$onBatteryOptimization = onBatteryOptimization;
        this.$onManageAutoStart = onManageAutoStart;
        this.$onOpenHelp = onOpenHelp;
        this.$onActivate = onActivate;
        this.$onDismiss = onDismiss;
        this.$onConfirm = null;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Every variant recomposes the same dialog with the captured arguments.
        switch (this.classId) {
            case 0:
                q0.o_2 p0 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                String error = this.$error;
                PreparePowerUiState model = this.$model;
                Function0 onOpenAccessibility = this.$onOpenAccessibility;
                Function0 onBatteryOptimization = this.$onBatteryOptimization;
                Function0 onManageAutoStart = this.$onManageAutoStart;
                Function0 onOpenHelp = this.$onOpenHelp;
                Function0 onActivate = this.$onActivate;
                Function0 dismiss = this.$onDismiss;
                int updateChangedFlags = q0.d_2.e0(1);
                // Argument order matters: the six Function0 values share one type, so swapping two
                // would still compile but wire the wrong action to the dialog.
                RemoteScreensKt.ConfirmDeviceDialog(error, model, onOpenAccessibility, onBatteryOptimization, onManageAutoStart, onOpenHelp, onActivate, dismiss, p0, updateChangedFlags);
                return Unit.INSTANCE;
            // This branch repeats variant 0 line for line, so any edit to one branch has to be
            // copied to the others to keep every classId behaving the same.
            case 1:
                q0.o_2 p02 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                String error2 = this.$error;
                PreparePowerUiState model2 = this.$model;
                Function0 onOpenAccessibility2 = this.$onOpenAccessibility;
                Function0 onBatteryOptimization2 = this.$onBatteryOptimization;
                Function0 onManageAutoStart2 = this.$onManageAutoStart;
                Function0 onOpenHelp2 = this.$onOpenHelp;
                Function0 onActivate2 = this.$onActivate;
                Function0 dismiss2 = this.$onDismiss;
                int updateChangedFlags2 = q0.d_2.e0(1);
                RemoteScreensKt.ConfirmDeviceDialog(error2, model2, onOpenAccessibility2, onBatteryOptimization2, onManageAutoStart2, onOpenHelp2, onActivate2, dismiss2, p02, updateChangedFlags2);
                return Unit.INSTANCE;
            // Covers every classId other than 0 and 1, negatives included.
            default:
                q0.o_2 p03 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                String error3 = this.$error;
                PreparePowerUiState model3 = this.$model;
                Function0 onOpenAccessibility3 = this.$onOpenAccessibility;
                Function0 onBatteryOptimization3 = this.$onBatteryOptimization;
                Function0 onManageAutoStart3 = this.$onManageAutoStart;
                Function0 onOpenHelp3 = this.$onOpenHelp;
                Function0 onActivate3 = this.$onActivate;
                Function0 dismiss3 = this.$onDismiss;
                int updateChangedFlags3 = q0.d_2.e0(1);
                RemoteScreensKt.ConfirmDeviceDialog(error3, model3, onOpenAccessibility3, onBatteryOptimization3, onManageAutoStart3, onOpenHelp3, onActivate3, dismiss3, p03, updateChangedFlags3);
                return Unit.INSTANCE;
        }
    }
}
