package app.session;

import androidx.window.extensions.layout.WindowLayoutComponent;
import app.ui.Dialogs;
import app.ui.IconPaths;
import app.ui.RobotContent;
import app.ui.style.RobotStyle;
import app.window.adapter.ClassLoaderAdapter;
import app.window.impl.WindowAdapter;
import app.window.impl.WindowAdapterV1;
import app.window.impl.WindowAdapterV2;
import app.window.impl.WindowAdapterV6;
import app.window.impl.WindowAdapterV9;
import app.window.loader.ExtensionsFactory;
import app.window.loader.ExtensionsMarker;
import app.window.version.VersionProvider;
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
        WindowAdapter adapter = null;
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
            case 7: return ReminderDeliveryKind.create();
            case 8: return new RetryableChannelException(null, false);
            case 9: return UUID.randomUUID().toString();
            // Wall-clock milliseconds; unlike case 4 this can jump when the clock changes.
            case 10: return System.currentTimeMillis();
            case 11: {
                // The read forces Dialogs to initialize. The caller only gets null.
                float spacing = Dialogs.SpacingDp;
                return null;
            }
            case 12: {
                // The read forces RobotContent to initialize; null is returned.
                RobotStyle style = RobotContent.robotStyle;
                return null;
            }
            case 13: return new IconPaths();
            default: {
                // Every kind above 13, and every negative kind, lands here.
                try {
                    ClassLoader cl = ExtensionsMarker.class.getClassLoader();
                    // With no class loader there is no factory, so the method returns null.
                    ExtensionsFactory ef = cl == null ? null
                        : new ExtensionsFactory(cl, new ClassLoaderAdapter(cl, 1));
                    WindowLayoutComponent comp = ef == null ? null : ef.windowLayoutComponent();
                    if (comp != null) {
                        ClassLoaderAdapter consumer = new ClassLoaderAdapter(cl, 1);
                        int major = VersionProvider.currentVersion();
                        // Thresholds are checked highest first: 9 and up, 6 to 8, 2 to 5, exactly
                        // 1, and anything lower gets the base adapter.
                        if (major >= 9) {
                            adapter = new WindowAdapterV9(comp, consumer);
                        } else if (major >= 6) {
                            adapter = new WindowAdapterV6(comp, consumer);
                        } else if (major >= 2) {
                            adapter = new WindowAdapterV2(comp, consumer);
                        } else if (major == 1) {
                            adapter = new WindowAdapterV1(comp, consumer);
                        } else {
                            adapter = new WindowAdapter();
                        }
                    }
                } catch (Throwable ignored) {
                    // Any failure leaves the adapter unset.
                }
                // This is null when the component is absent or any step threw.
                return adapter;
            }
        }
    }
}
