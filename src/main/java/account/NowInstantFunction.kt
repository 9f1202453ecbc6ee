/*
 * Supplies the current Instant through a plain function type.
 */
package account

import java.time.Instant

object NowInstantFunction : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
