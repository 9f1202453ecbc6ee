/*
 * Holds a shared volatile Identifiers slot and, once when the class loads, registers a
 * ServiceAdapter built with the value 3 and a PaymentLauncherCompanionClass in SignalSupport's
 * handlers under the KeyNames that WindowCompatKt reports.
 */
package R;

import app.crypto2.ServiceAdapter;
import app.dispatch.PaymentLauncherCompanionClass;
import app.task.Identifiers;
import app.task.SignalSupport;
import app.compat.WindowCompatKt;
import app.keys.KeyNames;

public abstract class ServiceRegistry {
    /**
     * Volatile, so a value written by one thread is visible to readers on other threads.
     */
    public static volatile Identifiers registry;

    static {
        // Registers the adapter for the current key names when the class loads.
        SignalSupport instance = SignalSupport.INSTANCE;
        KeyNames f = WindowCompatKt.getKeyNames();
        PaymentLauncherCompanionClass companionClass = new PaymentLauncherCompanionClass(3);
        instance.handlers.register(f, new ServiceAdapter(3, companionClass));
    }
}
