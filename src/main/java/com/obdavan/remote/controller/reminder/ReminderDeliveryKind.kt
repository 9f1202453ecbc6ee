package com.obdavan.remote.controller.reminder

/** Event kinds a smart-task event may carry, by their wire value. */
enum class ReminderDeliveryKind(val wireValue: String) {
    APPROVAL_REQUESTED("approval-requested"),
    APPROVAL_RESULT("approval-result"),
    TASK_COMPLETED("task-completed"),
    TASK_FAILED("task-failed"),
    TASK_RUNNING("task-running"),
    WAITING("waiting"),
    WARNING("warning"),
    TEXT("text"),
    REPLY_RESULT("reply-result"),
}
