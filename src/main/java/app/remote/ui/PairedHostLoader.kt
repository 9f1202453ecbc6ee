package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.trust.PairedHost

/**
 * Loads the [PairedHost] for [hostId], or returns null when that host is not paired.
 */
internal suspend fun ControllerViewModel.loadPairedHost(hostId: String): PairedHost? =
    if (!isHostPaired(hostId)) null else requirePairedHost(hostId)
