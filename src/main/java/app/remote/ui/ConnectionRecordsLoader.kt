/*
 * Builds a suspend block that fetches a region for the requested target and publishes it only if
 * the selection and filter still match. It writes no state when no target is given, the region
 * request yields null, the selected id has changed, or matchesRegion returns null.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

fun ConnectionRecordsLoader(
    requestedTarget: Pair<String, RemoteViewSize>?,
    requestedGeneration: Long,
    viewModel: ControllerViewModel,
    targetRegion: MutableState<Pair<String, RemoteViewSize>?>,
    filterState: MutableState<IntSize>,
    regionState: MutableState<Pair<Long, RemoteRegion>?>,
): suspend CoroutineScope.() -> Unit = load@{
    val target = requestedTarget ?: return@load
    val targetId = target.component1()
    val remote = target.component2()
    val region = RegionRequests.await(500L) {
        viewModel.requestRegion(targetId, remote)
    } ?: return@load

    // The selected target may have changed while the region was requested.
    if (targetRegion.value?.component1() != targetId) {
        return@load
    }
    // requestedGeneration carries two ints in its upper and lower 32 bits.
    if (matchesRegion(
            region,
            (requestedGeneration shr 32).toInt(),
            requestedGeneration.toInt(),
            filterState.value.width,
            filterState.value.height,
        ) == null
    ) {
        return@load
    }

    // The first value rises by one on each publish, starting at 1 when nothing is stored, so every
    // publish stores a distinct pair.
    regionState.value = Pair(
        (regionState.value?.component1() ?: 0L) + 1L,
        region,
    )
    targetRegion.value = Pair(targetId, remote)
}
