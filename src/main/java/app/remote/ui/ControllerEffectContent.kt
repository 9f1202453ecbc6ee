package app.remote.ui

import androidx.compose.ui.unit.IntSize
import androidx.compose.runtime.MutableState
import app.layout.LayoutSnapshot
import com.obdavan.remote.controller.ControllerViewModel
import java.util.concurrent.atomic.AtomicReference

/**
 * The constructor sets kind 1 and stores its arguments in the six fields; invoke casts them back.
 */
class ControllerEffectContent : (Any?, Any?) -> Unit {
	val kind: Int
	val owner: Any?
	val model: Any?
	val settings: Any?
	val state: Any?
	val holder: Any?
	val flag: Any?
	constructor(
		snapshot: LayoutSnapshot,
		viewModel: ControllerViewModel,
		controllerState: ControllerUiState,
		sizeState: MutableState<*>,
		ratioState: MutableState<*>,
		startedState: MutableState<*>,
	) {
		kind = 1
		owner = snapshot
		model = viewModel
		settings = controllerState
		state = sizeState
		holder = ratioState
		flag = startedState
	}
	override fun invoke(first: Any?, second: Any?) {
		// Kinds 0, 2 and 3 were the Compose restart lambdas of ControllerScreen, MessageDialog and
		// PreviewSessionContent (compiler output); only kind 1 is built.
		if (kind == 1) {
				val snapshot = owner as LayoutSnapshot
				val viewModel = model as ControllerViewModel
				val controllerState = settings as ControllerUiState
				val sizeState = state as MutableState<Any?>
				val ratioState = holder as MutableState<Any?>
				val startedState = flag as MutableState<Any?>
				val width = first as Int
				val height = second as Int
				controllerFlags
				// The ratio test reads the old size, so it must run before sizeState
				// is overwritten. For example, going from 1080x2400 (0.45) to 1080x2340 (about
				// 0.4615) is a change of about 0.0115, which is above 0.01, so the layout is
				// reset.
				val oldSize = sizeState.value as IntSize
				if (oldSize != IntSize(width, height)) {
					// Forget the previous layout when the aspect ratio changed noticeably
					if (height > 0 && Math.abs(width.toDouble() / height
							- oldSize.width.toDouble()
							/ oldSize.height) > 0.01) {
						ratioState.value = null
						snapshot.source = null
						snapshot.scale = 0.0
						snapshot.result = null
					}
					sizeState.value = IntSize(width, height)
				}
				// startedState is set to true before the cache work, so this block runs at most
				// once per state even when saving fails.
				if (!(startedState.value as Boolean)) {
					startedState.value = true
					var key = controllerState.activeKey
					if (key == null) {
						key = controllerState.defaultKey
					}
					val sizeCache = viewModel.sizeCache
					if (key != null && FrameSizes.isValidSize(width, height)) {
						val tag = viewModel.cacheTag(key)
						var map = (sizeCache.value as AtomicReference<*>).get() as Map<Any?, Any?>
						if (map[key] != CachedSize(tag, width, height)) {
							if (FrameSizes.keyPattern.matches(key) && FrameSizes.isValidSize(width, height) && FrameSizes.parseTag(tag) != null) {
								// Removing the key before putting it back moves it to the end of
								// the iteration order, so trimming from the front drops older
								// entries first. At 65 entries, one is dropped.
								val updated = LinkedHashMap<Any?, Any?>(map)
								updated.remove(key)
								updated[key] = CachedSize(tag, width, height)
								// Keep at most 64 entries, dropping the oldest first
								while (updated.size > 64) {
									updated.remove(updated.keys.first())
								}
								map = updated
							}
							(sizeCache.value as AtomicReference<Any?>).set(map)
							runCatching {
								viewModel.sizeCacheStore.save(map)
							}
						}
					}
				}
		}
	}
}
