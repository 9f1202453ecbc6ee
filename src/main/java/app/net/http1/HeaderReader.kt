/*
 * Collects name and value pairs from lines until an empty one. Each line's length comes off a
 * 262144 budget that is never reset, so later calls on the same reader get what is left.
 */
package app.net.http1

import B.s0_2
import K5.n_2
import Y5.j_2

/** Reads header lines from [source] up to an empty line, within a total length limit. */
internal class HeaderReader(
    private val source: j_2,
) {
    private var headerLimit = 262144L

    fun readHeaders(): n_2 {
        val headers = s0_2()
        var line: String
        while (true) {
            line = source.q(headerLimit).also { headerLimit -= it.length }
            if (line.isEmpty()) break
            // The search starts at 1, so a leading colon stays in the name: ":path:/x" gives name
            // ":path" and value "/x". "a: b" gives value " b", untrimmed here.
            val index = line.indexOf(':', 1)
            when {
                index != -1 -> headers.b(
                    line.substring(0, index),
                    line.substring(index + 1),
                )
                line[0] == ':' ->
                    headers.b("", line.substring(1))
                else -> headers.b("", line)
            }
        }
        return headers.d()
    }
}
