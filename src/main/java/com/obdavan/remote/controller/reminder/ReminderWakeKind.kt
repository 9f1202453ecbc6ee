package com.obdavan.remote.controller.reminder

/** How a push wake was shown to the user before the background sync runs. */
enum class ReminderWakeKind {
    /** Data-only wake: nothing is shown yet. */
    SILENT,

    /** The app shows a placeholder notification until the sync posts the real one. */
    IN_APP_NOTICE,

    /** A vendor channel already showed the notice. */
    PRESENTED_ELSEWHERE,
}
