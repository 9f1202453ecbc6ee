/*
 * Holds the iv and ciphertext arrays exactly as passed in.
 */
package com.obdavan.remote.controller.reminder

class SealedReminderRecord(val iv: ByteArray, val ciphertext: ByteArray)
