/*
 * Value holder for a committed text, the text retained after it and a count of removed UTF-16
 * units; equality, hashing and toString all cover these three fields.
 */
package app.remote.ui

class CommittedPrefix(
    val removedUtf16: Int,
    val text: String,
    val retainedText: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommittedPrefix) return false
        if (text != other.text) return false
        if (retainedText != other.retainedText) return false
        return removedUtf16 == other.removedUtf16
    }

    override fun hashCode(): Int = (text.hashCode() * 31 + retainedText.hashCode()) * 31 + removedUtf16.hashCode()

    override fun toString(): String =
        "CommittedPrefix(text=$text, retainedText=$retainedText, removedUtf16=$removedUtf16)"
}
