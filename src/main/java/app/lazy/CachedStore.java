/*
 * PaymentLauncher that builds its value once per instance, from d_2.Q applied to a StoreKey for
 * the given int and N_2.f.
 */
package app.lazy;

import q0.N_2;
import q0.b0_2;
import q0.d_2;

public final class CachedStore implements PaymentLauncher {
    public final b0_2 value;

    public CachedStore(int i) {
        value = d_2.Q(new StoreKey(i), N_2.f);
    }
}
