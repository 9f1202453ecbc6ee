/*
 * Decides what a tap on a discovered device does and then carries it out. invoke first reduces
 * busy state, a pending message, whether the connection is non-local and the time since the view
 * model's connection epoch to one TapDecision. It then switches on that decision's ordinal to play
 * haptics and open the device, bump a retry counter, or launch a coroutine that refreshes before
 * deciding.
 */
package app.remote.ui;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.NoWhenBranchMatchedException;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.runtime.MutableIntState;
import kotlinx.coroutines.CoroutineScope;
import android.os.SystemClock;
import androidx.compose.runtime.MutableState;
import app.haptics.ActionHaptics;
import app.haptics.ActionType;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConnectionGate implements Function0 {
	public final DiscoveredDeviceUi repository;
	public final ControllerViewModel viewModel;
	public final ActionHaptics logger;
	public final Function1 onTap;
	public final CoroutineScope scope;
	public final MutableState lastMessage;
	public final MutableIntState retryCount;

	public ConnectionGate(DiscoveredDeviceUi repository, ControllerViewModel viewModel, ActionHaptics logger, Function1 onTap, CoroutineScope scope, MutableState lastMessage, MutableIntState retryCount) {
		this.repository = repository;
		this.viewModel = viewModel;
		this.logger = logger;
		this.onTap = onTap;
		this.scope = scope;
		this.lastMessage = lastMessage;
		this.retryCount = retryCount;
	}

	@Override
	public final Object invoke() {
		ControllerViewModel viewModel = this.viewModel;
		ActionHaptics logger = this.logger;
		Function1 onTap = this.onTap;
		CoroutineScope scope = this.scope;
		MutableState lastMessage = this.lastMessage;
		MutableIntState retryCount = this.retryCount;
		DiscoveredDeviceUi repository = this.repository;
		RoundedCornerShape progressConfig = AccountScreenKt.getProgressConfig();
		ResourceString resource = ResourceHolder.iconResource;
		boolean nonLocal = AttachmentUiKt.isNonLocalConnection(repository);
		boolean busy = repository.getBusy();
		String value = (String) lastMessage.getValue();
		// lastMessage is set to the device id in the refresh branch below. While it is non-null,
		// every later tap resolves to IGNORE.
		int hasMessage = value != null ? 1 : 0;
		long epoch = viewModel.connectionEpoch;
		Number number = epoch;
		// An epoch of zero or below counts as unknown, so elapsed stays null and a non-local tap
		// falls through to REFRESH_THEN_DECIDE.
		if (epoch <= 0) {
			number = null;
		}
		Long elapsed;
		if (number != null) {
			long longValue = number.longValue();
			// The epoch is subtracted from SystemClock.elapsedRealtime(), so it must come from the
			// same clock for the difference to mean anything.
			elapsed = SystemClock.elapsedRealtime() - longValue;
		} else {
			elapsed = null;
		}
		TapDecision decision;
		if (busy || hasMessage != 0) {
			decision = TapDecision.IGNORE;
		} else {
			if (!nonLocal) {
				decision = TapDecision.OPEN;
			} else {
				if (elapsed == null) {
					decision = TapDecision.REFRESH_THEN_DECIDE;
				} else {
					long lower = 0;
					long upper = 1999;
					// Last element of the lower..1999 range with step 1
					if (lower < 1999) {
						long upperMod = 1999 % 1;
						long upperRem = upperMod < 0 ? upperMod + 1 : upperMod;
						long lowerMod = lower % 1;
						long stepRem = (upperRem - (lowerMod < 0 ? lowerMod + 1 : lowerMod)) % 1;
						upper = 1999 - (stepRem < 0 ? stepRem + 1 : stepRem);
					}
					long longValue = elapsed;
					// For example, elapsed 1500 falls inside the window and gives BLOCK_OFFLINE,
					// while elapsed 2000 or a negative value gives REFRESH_THEN_DECIDE.
					if (lower <= longValue && longValue <= upper) {
						decision = TapDecision.BLOCK_OFFLINE;
					} else {
						decision = TapDecision.REFRESH_THEN_DECIDE;
					}
				}
			}
		}
		// The ordinal selects the action. Ordinal 0 taps and calls onTap with the device id.
		// Ordinal 1 taps, records the id and launches ControllerCoroutine4. Ordinal 2 warns and
		// increments retryCount. Ordinal 3 does nothing, and any other ordinal throws
		// NoWhenBranchMatchedException.
		int ordinal = decision.ordinal();
		if (ordinal != 0) {
			if (ordinal != 1) {
				if (ordinal != 2) {
					if (ordinal != 3) {
						throw new NoWhenBranchMatchedException();
					}
				} else {
					logger.perform(ActionType.WARNING);
					retryCount.setIntValue(retryCount.getIntValue() + 1);
				}
			} else {
				logger.perform(ActionType.TAP);
				// The device id is stored before the coroutine is launched, so a tap arriving
				// during the launch already sees hasMessage and is ignored.
				lastMessage.setValue(repository.getDeviceId());
				BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ControllerCoroutine4(viewModel, repository, onTap, lastMessage, logger, retryCount, null, 4));
			}
		} else {
			logger.perform(ActionType.TAP);
			onTap.invoke(repository.getDeviceId());
		}
		return Unit.INSTANCE;
	}
}
