package com.obdavan.remote.controller

import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sources read many resources by numeric id (2131689884 and the like). Each such id is pinned in
 * res/values/public.xml under a name that ends in the id's entry number, so a literal that aapt gave to
 * another resource, or to none, or to a resource of another type shows here.
 */
@RunWith(RobolectricTestRunner::class)
class LiteralResourceIdsTest {
    private val typeNames = mapOf(0x0d to "plurals", 0x0f to "string")
    private val literal = Regex("""(?<![0-9A-Za-z_.-])(21[0-9]{8})\b""")

    @Test
    fun everyLiteralIdResolvesAsItsOwnResource() {
        val ids = File("src/main/java").walk()
            .filter { it.isFile && (it.name.endsWith(".kt") || it.name.endsWith(".java")) }
            .flatMap { file -> literal.findAll(file.readText()).map { it.groupValues[1].toLong() } }
            .filter { it <= Int.MAX_VALUE && (it ushr 24) == 0x7fL && ((it ushr 16) and 0xff) < 0x20 }
            .map { it.toInt() }
            .toSortedSet()
        assertTrue("no literal ids found", ids.isNotEmpty())
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        val faults = ids.mapNotNull { id -> fault(res, id) }
        assertTrue(faults.joinToString("\n"), faults.isEmpty())
    }

    private fun fault(res: Resources, id: Int): String? {
        val hex = "0x%08x".format(id)
        val expected = typeNames[(id ushr 16) and 0xff] ?: return "$id ($hex): no type known for this type number"
        return try {
            val type = res.getResourceTypeName(id)
            val name = res.getResourceEntryName(id)
            when {
                type != expected -> "$id ($hex) is a $type, expected $expected"
                !name.endsWith("_%04x".format(id and 0xffff)) -> "$id ($hex) is $type/$name, not its own pinned resource"
                expected == "plurals" -> res.getQuantityText(id, 2).let { null }
                else -> res.getText(id).let { null }
            }
        } catch (e: Resources.NotFoundException) {
            "$id ($hex) does not resolve: ${e.message}"
        }
    }
}
