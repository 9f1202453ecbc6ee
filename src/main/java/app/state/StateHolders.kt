package app.state

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState

/** The uptime of a counter's last step, as StatsPollingCoroutine.waitForCount keeps it: a Compose long state. */
typealias LongStateHolder = MutableLongState

/** The count a screen shows, as StatsPollingCoroutine.waitForCount moves it: a Compose int state. */
typealias ControllerCallbackState = MutableIntState

/** A value the drawer reads and that may be unset (RemoteDrawerSectionGroupContent's preset source): a Compose state. */
typealias ValueHolder<T> = androidx.compose.runtime.State<T?>
