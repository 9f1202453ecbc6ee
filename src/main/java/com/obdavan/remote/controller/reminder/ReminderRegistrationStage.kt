package com.obdavan.remote.controller.reminder

/** Steps of reminder registration; code names the failed step in diagnostics. */
enum class ReminderRegistrationStage(val code: String) {
    AUTHENTICATION("authentication"),
    ENCRYPTION("encryption"),
    DIRECTORY("directory"),
    PROVIDER("provider"),
    PROVIDER_TIMEOUT("provider-timeout"),
    SERVICE("service"),
    DELIVERY("delivery"),
    LOCAL_SAVE("local-save"),
}
