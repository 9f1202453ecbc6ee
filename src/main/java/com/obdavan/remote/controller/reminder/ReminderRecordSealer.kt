package com.obdavan.remote.controller.reminder

/** Encrypts and decrypts the inbox record of one account. */
internal interface ReminderRecordSealer {
    fun seal(accountId: String, plaintext: ByteArray): SealedReminderRecord

    fun open(accountId: String, sealed: SealedReminderRecord): ByteArray
}
