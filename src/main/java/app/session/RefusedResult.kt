/*
 * Refusal carrying a code, printed as Refused(code=...).
 */
package app.session

internal data class RefusedResult(val code: String) : TurnCredential {
    override fun toString(): String = "Refused(code=$code)"
}
