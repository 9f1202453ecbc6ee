package app.feedback

/** The rules a feedback draft must meet before it is sent. */
internal object ProductFeedbackValidation {
    /** Feedback text may hold at most this many code points once normalized. */
    const val MAX_BODY_CODE_POINTS = 4000

    /** Reply addresses longer than this are refused (RFC 5321 path limit). */
    const val MAX_EMAIL_LENGTH = 254

    /** Request ids are random (version 4) UUIDs in lower case. */
    val requestIdRegex = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")

    val emailRegex = Regex("^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$")
}

internal val UUID_V4_PATTERN = ProductFeedbackValidation.requestIdRegex

/** Line endings become \n and surrounding whitespace is dropped. */
internal fun normalizeProductFeedbackBody(body: String): String =
    body.replace("\r\n", "\n").replace('\r', '\n').trim()

internal fun normalizeProductFeedbackEmail(email: String): String = email.trim()

internal fun validateProductFeedbackBody(body: String): BodyLengthError? = when {
    body.isEmpty() -> BodyLengthError.EMPTY
    body.codePointCount(0, body.length) > ProductFeedbackValidation.MAX_BODY_CODE_POINTS -> BodyLengthError.TOO_LONG
    else -> null
}

/** [allowEmpty] lets an empty address pass, since the reply address is optional. */
internal fun isValidProductFeedbackEmail(email: String, allowEmpty: Boolean): Boolean =
    if (email.isEmpty()) {
        allowEmpty
    } else {
        email.length <= ProductFeedbackValidation.MAX_EMAIL_LENGTH && ProductFeedbackValidation.emailRegex.matches(email)
    }
