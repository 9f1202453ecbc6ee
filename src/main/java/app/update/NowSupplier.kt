/*
 * Returns Instant.now() on each call; the companion holds one shared instance.
 */
package app.update

import java.time.Instant

class NowSupplier : ()-> Instant {
    override fun invoke() = Instant.now()

    companion object {
        val instance = NowSupplier()
    }
}
