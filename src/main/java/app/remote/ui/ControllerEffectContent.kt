package app.remote.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.runtime.MutableState
import app.layout.LayoutSnapshot
import app.net.PreviewSession
import app.ui.Dialogs
import app.ui.RemoteScreensKt
import com.obdavan.remote.controller.ControllerViewModel
import java.util.concurrent.atomic.AtomicReference

/**
 * The four constructors set kind 0 to 3 and store their arguments across the same six fields in
 * different orders. invoke casts the fields back according to kind, so what a field holds depends
 * on kind.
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
		controllerState: ControllerState,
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
	constructor(
		onClick: Function1<*, *>,
		content: Function2<*, *, *>,
		nextVideoBlockTimeMs: Pair,
		setVideoBlocked: Function1<*, *>,
		systemUiVisible: Modifier,
		onResult: Function1<*, *>,
		variant: Int,
	) {
		kind = 0
		owner = onClick
		state = content
		holder = nextVideoBlockTimeMs
		model = setVideoBlocked
		flag = systemUiVisible
		settings = onResult
	}
	constructor(
		title: String,
		model: PreviewSession,
		settings: Function0<*>,
		state: Function0<*>,
		flag: Modifier,
		count: Int?,
		variant: Int,
	) {
		kind = 3
		owner = title
		this.model = model
		this.settings = settings
		this.state = state
		this.flag = flag
		this.holder = count
	}
	constructor(
		title: String,
		message: String,
		onClick: Function0<*>,
		onDismiss: Function0<*>,
		confirmLabel: String,
		modifier: Modifier,
		variant: Int,
	) {
		kind = 2
		owner = title
		model = message
		settings = onClick
		state = onDismiss
		holder = confirmLabel
		flag = modifier
	}
	override fun invoke(first: Any?, second: Any?) {
		when (kind) {
			0 -> {
				val getChanged = first as Composer
				// The second argument is only type-checked. The call always passes q0.d_2.e0(1) in
				// its place.
				second as Int
				ControllerScreenKt.ControllerScreen(
					owner as Function1<*, *>,
					state as Function2<*, *, *>,
					holder as Pair,
					model as Function1<*, *>,
					flag as Modifier,
					settings as Function1<*, *>,
					getChanged,
					q0.d_2.e0(1),
				)
			}
			1 -> {
				val snapshot = owner as LayoutSnapshot
				val viewModel = model as ControllerViewModel
				val controllerState = settings as ControllerState
				val sizeState = state as MutableState<Any?>
				val ratioState = holder as MutableState<Any?>
				val startedState = flag as MutableState<Any?>
				val width = first as Int
				val height = second as Int
				ControllerScreenKt.controllerFlags
				// The stored size is a packed Long with width in the high 32 bits and height in
				// the low 32. The ratio test reads the old value, so it must run before sizeState
				// is overwritten. For example, going from 1080x2400 (0.45) to 1080x2340 (about
				// 0.4615) is a change of about 0.0115, which is above 0.01, so the layout is
				// reset.
				if (!v1.j_2.b((sizeState.value as v1.j_2).a, S5.l_2.c(width, height))) {
					// Forget the previous layout when the aspect ratio changed noticeably
					if (height > 0 && Math.abs(width.toDouble() / height
							- ((sizeState.value as v1.j_2).a shr 32).toInt().toDouble()
							/ ((sizeState.value as v1.j_2).a and 0xffffffffL).toInt()) > 0.01) {
						ratioState.value = null
						snapshot.source = null
						snapshot.scale = 0.0
						snapshot.result = null
					}
					val packedSize = S5.l_2.c(width, height)
					sizeState.value = v1.j_2(packedSize)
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
			2 -> {
				val getChanged = first as Composer
				second as Int
				Dialogs.MessageDialog(
					owner as String,
					model as String,
					settings as Function0<*>,
					state as Function0<*>,
					holder as String,
					flag as Modifier,
					getChanged,
					q0.d_2.e0(1),
				)
			}
			else -> {
				val getChanged = first as Composer
				second as Int
				RemoteScreensKt.PreviewSessionContent(
					owner as String,
					model as PreviewSession,
					settings as Function0<*>,
					state as Function0<*>,
					flag as Modifier,
					holder as Int?,
					getChanged,
					q0.d_2.e0(1),
				)
			}
		}
	}
}
