package com.obdavan.remote.controller.reminder

import android.os.SystemClock
import java.time.Instant

internal object ReminderVendorPresentationPolicy {
    /**
     * True only when the vendor is configured, the id is not known locally, and createdAt is
     * strictly before process start. A null createdAt gives false.
     */
    fun assumePresentedByVendor(
        vendorConfigured: Boolean,
        createdAt: Instant?,
        processStartedAt: Instant,
        isPlaceholder: Boolean,
    ): Boolean =
        vendorConfigured && !isPlaceholder && createdAt?.isBefore(processStartedAt) == true

    /**
     * Wall-clock time at which this process started: the current time minus the elapsed
     * realtime that has passed since the process start.
     */
    fun processStartedAt(): Instant =
        Instant.ofEpochMilli(
            System.currentTimeMillis() -
                (SystemClock.elapsedRealtime() -
                    android.os.Process.getStartElapsedRealtime()),
        )
}
