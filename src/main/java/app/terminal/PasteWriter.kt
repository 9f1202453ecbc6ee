package app.terminal

/**
 * Diffs the soft keyboard's composing [draft] against what was last sent to the
 * shell and ships only the change: one backspace per diverged code point, then
 * the new suffix as UTF-8 text chunks.
 */
class PasteWriter {
    private var sentText = ""

    /**
     * Diffs [draft] against the last shipped text and passes backspaces (in
     * batches of at most 48) and text chunks (at most 1000 UTF-8 bytes each)
     * to [send], in order. Returns false as soon as [send] does, or when the
     * new text holds a NUL or a lone surrogate.
     */
    fun replaceDraft(draft: String, send: (List<InputEvent>) -> Boolean): Boolean {
        // Control characters and line/paragraph separators become spaces.
        var safeDraft = draft
        // Rebuilds at most once, on the first hit. Replacement keeps the length, so a draft
        // without such characters is used unchanged.
        line@ for (i in safeDraft.indices) {
            val c = safeDraft[i]
            if (c.isISOControl() || c == '\u2028' || c == '\u2029') {
                val sb = StringBuilder(safeDraft.length)
                for (j in safeDraft.indices) {
                    val ch = safeDraft[j]
                    sb.append(if (ch.isISOControl() || ch == '\u2028' || ch == '\u2029') ' ' else ch)
                }
                safeDraft = sb.toString()
                break@line
            }
        }

        // Common prefix length measured in code points: a paired emoji already
        // in the draft stays one backspace / one diverged code point, not two.
        val oldCps = sentText.codePoints().toArray()
        val newCps = safeDraft.codePoints().toArray()
        var same = 0
        // Counts matching code points from the start; sent "ab😀" against draft "ab😃" gives same =
        // 2.
        while (same < oldCps.size && same < newCps.size && oldCps[same] == newCps[same]) same++

        // The new suffix as text chunks of at most 1000 UTF-8 bytes; a
        // surrogate pair is kept together. A NUL or a lone surrogate gives up
        // on the diff.
        val chunks = ArrayList<InputEvent>()
        var diffOk = true
        var tb = StringBuilder()
        var tbBytes = 0
        var si = 0
        val text = String(newCps, same, newCps.size - same)
        while (si < text.length) {
            val ch = text[si]
            val unit: Int
            if (ch.isHighSurrogate()) {
                if (si + 1 >= text.length || !text[si + 1].isLowSurrogate()) {
                    diffOk = false; break
                }
                unit = 2
            } else if (ch.isLowSurrogate()) {
                diffOk = false; break
            } else {
                unit = 1
            }
            if (unit == 1 && ch == '\u0000') { diffOk = false; break }
            // UTF-8 width: ASCII is 1, below U+0800 is 2, other BMP is 3, and a surrogate pair is
            // 4.
            val enc = if (unit == 2) 4 else if (ch.code < 0x80) 1 else if (ch.code < 0x800) 2 else 3
            // Flushes before passing 1000 bytes. tb is never empty here, so no empty TextInput is
            // built.
            if (tbBytes + enc > 1000) {
                chunks.add(TextInput(tb.toString()))
                tb = StringBuilder()
                tbBytes = 0
            }
            tb.append(text, si, si + unit)
            tbBytes += enc
            si += unit
        }
        if (tb.isNotEmpty()) chunks.add(TextInput(tb.toString()))

        // All chunks are built before anything is sent, so a rejected suffix sends nothing and
        // sentText stays as it was.
        if (diffOk) {
            var backspaces = oldCps.size - same
            while (backspaces > 0) {
                val n = minOf(backspaces, 48)
                if (!send(List(n) { KeyInput("backspace") as InputEvent })) return false
                backspaces -= n
                // sentText follows each accepted batch; 100 backspaces go out as 48, 48 and 4.
                sentText = String(oldCps, 0, same + backspaces)
            }
            for (chunk in chunks) {
                if (!send(listOf(chunk))) return false
                // Extended only after send accepts the chunk, so a failure leaves it matching what
                // shipped.
                sentText = sentText + (chunk as TextInput).text
            }
            return true
        }
        return false
    }
}
