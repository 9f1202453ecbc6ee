package com.obdavan.remote.controller.reminder

/** What the notifier does with one envelope (ReminderPresentationPlanner). */
enum class ReminderPresentationStep {
    ALREADY_DELIVERED,
    PLACEHOLDER_GONE,
    NOT_ALLOWED,
    POST,
}
