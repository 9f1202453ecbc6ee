/*
 * Maps each reminder state to a localized string-resource label, plus a flag telling the caller
 * whether the reminder summary should be hidden while that notice shows. Each constant wraps one
 * resource id in a ResourceString, so the text is resolved later through LabelProvider rather than
 * when the enum is built.
 */
package com.obdavan.remote.controller.reminder

import com.obdavan.remote.controller.R
import app.remote.ui.LabelProvider
import app.remote.ui.ResourceString

/**
 * 提醒状态对应的说明文案。
 *
 * @property text 说明文案。
 * @property hidesSummary 为 true 时隐藏摘要。
 */
internal enum class ReminderNotice(val text: LabelProvider, val hidesSummary: Boolean = false) {
    /**
     * Only OFF, BACKGROUND_ENABLED and SYSTEM_DISABLED pass hidesSummary = true; every other
     * constant keeps the default of false.
     */
    OFF(ResourceString(R.string.reminder_notice_off), hidesSummary = true),
    /**
     * Declaration order fixes each constant's ordinal and its compareTo result, so inserting or
     * reordering constants changes those values for any code relying on them.
     */
    UNAVAILABLE(ResourceString(R.string.reminder_notice_unavailable)),
    SAVE_FAILED(ResourceString(R.string.reminder_notice_save_failed)),
    SIGN_IN_REQUIRED(ResourceString(R.string.reminder_notice_sign_in_required)),
    SETTINGS_UNAVAILABLE(ResourceString(R.string.reminder_notice_settings_unavailable)),
    WAITING_SYNC(ResourceString(R.string.reminder_notice_waiting_sync)),
    PRIVACY_REQUIRED(ResourceString(R.string.reminder_notice_privacy_required)),
    BACKGROUND_ENABLED(ResourceString(R.string.reminder_notice_background_enabled), hidesSummary = true),
    SYSTEM_DISABLED(ResourceString(R.string.reminder_notice_system_disabled), hidesSummary = true),
    LOCAL_DISABLED_RETRY(ResourceString(R.string.reminder_notice_local_disabled_retry)),
    KEY_DIRECTORY_PENDING(ResourceString(R.string.reminder_notice_key_directory_pending)),
    CONNECTION_RETRY(ResourceString(R.string.reminder_notice_connection_retry)),
    SYNCED(ResourceString(R.string.reminder_notice_synced)),
    /**
     * From INVALID_ENVELOPE through SECURITY_CHECK_FAILED each failure kind has its own resource,
     * so each can show distinct text; a new constant needs a matching string resource or the R
     * reference will not compile.
     */
    INVALID_ENVELOPE(ResourceString(R.string.reminder_notice_invalid_envelope)),
    INVALID_IDENTITY_KEY(ResourceString(R.string.reminder_notice_invalid_identity_key)),
    INVALID_EPHEMERAL_KEY(ResourceString(R.string.reminder_notice_invalid_ephemeral_key)),
    AGREEMENT_FAILED(ResourceString(R.string.reminder_notice_agreement_failed)),
    AUTHENTICATION_FAILED(ResourceString(R.string.reminder_notice_authentication_failed)),
    DECRYPT_FAILED(ResourceString(R.string.reminder_notice_decrypt_failed)),
    DECODE_FAILED(ResourceString(R.string.reminder_notice_decode_failed)),
    CONTRACT_FAILED(ResourceString(R.string.reminder_notice_contract_failed)),
    AUTHORITY_FAILED(ResourceString(R.string.reminder_notice_authority_failed)),
    SECURITY_CHECK_FAILED(ResourceString(R.string.reminder_notice_security_check_failed)),
    WAITING_NEW(ResourceString(R.string.reminder_notice_waiting_new)),
    UPDATED(ResourceString(R.string.reminder_notice_updated)),
    SYNC_FAILED(ResourceString(R.string.reminder_notice_sync_failed)),
    PERMISSION_REQUIRED(ResourceString(R.string.reminder_notice_permission_required)),
    PERMISSION_SETTINGS(ResourceString(R.string.reminder_notice_permission_settings)),
}
