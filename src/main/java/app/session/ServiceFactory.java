package app.session;

import app.ui.DialogsKt;
import app.ui.IconPaths;
import app.ui.RobotContent;
import app.ui.style.RobotStyle;
import com.obdavan.remote.controller.reminder.ReminderDeliveryKind;
import java.util.UUID;
import kotlin.jvm.functions.Function0;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A single Function0 whose kind picks what invoke returns. Adding a case changes what the default
 * branch covers.
 */
public final class ServiceFactory implements Function0 {
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return new LagSetting(null, false);
            case 1: return "nominal";
            case 2: return Boolean.FALSE;
            case 3: return Boolean.TRUE;
            // System.nanoTime is monotonic, so this value is only good for measuring intervals. It
            // is not a clock time.
            case 4: return (System.nanoTime() / 1000000L);
            case 5: return UUID.randomUUID().toString();
            case 6: return new BouncyCastleProvider();
            case 7: return ReminderDeliveryKind.getEntries();
            case 8: return new RetryableChannelException(null, false);
            case 9: return UUID.randomUUID().toString();
            // Wall-clock milliseconds; unlike case 4 this can jump when the clock changes.
            case 10: return System.currentTimeMillis();
            case 11: {
                // The read forces Dialogs to initialize. The caller only gets null.
                float spacing = DialogsKt.SpacingDp;
                return null;
            }
            case 12: {
                // The read forces RobotContent to initialize; null is returned.
                RobotStyle style = RobotContent.robotStyle;
                return null;
            }
            case 13: return new IconPaths();
            // Every kind above 13, and every negative kind. The first commit's body here copied androidx.window's
            // choice of a WindowLayoutComponent adapter by vendor API level (library internals, WORK.md section 3a);
            // no caller asks for it, and androidx.window does that choice itself.
            default: return null;
        }
    }
}
