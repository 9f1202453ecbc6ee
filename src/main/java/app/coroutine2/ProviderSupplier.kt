/*
 * Zero-argument function that returns DefaultState.instance, with one shared supplier kept in the
 * companion.
 */
package app.coroutine2

class ProviderSupplier : ()-> DefaultState {
    override fun invoke()= DefaultState.instance

    companion object {
        val instance = ProviderSupplier()
    }
}
