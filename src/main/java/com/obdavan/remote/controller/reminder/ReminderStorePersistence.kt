package com.obdavan.remote.controller.reminder

/** Key-value storage of the inbox; commit writes all values at once and reports success. */
internal interface ReminderStorePersistence {
    fun commit(values: Map<String, String>): Boolean

    fun read(key: String): String?
}
