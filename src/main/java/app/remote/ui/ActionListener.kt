package app.remote.ui

internal class ActionListener(
    private val callback: () -> Unit,
) : j1.m_2 {
    /**
     * The event argument is ignored; every event just runs callback.
     */
    override fun a(it: j1.l_2) = callback()
}
