/*
 * Supplies the current system instant on each call, as an injectable clock.
 */
package account

import java.time.Instant

object NowSupplier : Function0<Instant> {
    override fun invoke() = Instant.now()
}
