/*
 * Holds one m_2 value as decoder input for a_2, reachable only under the "primitive" tag, which is
 * added to a at construction.
 */
package app.controller.task

import D5.m_2
import E5.a_2
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json

class JsonPrimitiveDecoder(
    json: Json,
    val primitive: m_2,
    discriminator: String?,
) : a_2(json, discriminator) {
    init {
        a.add("primitive")
    }

    override fun R(): m_2 = primitive

    override fun u(descriptor: SerialDescriptor) = 0

    override fun C(tag: String): m_2 =
        if (tag === "primitive") {
            primitive
        } else {
            throw IllegalArgumentException("This input can only handle primitives with 'primitive' tag")
        }
}
