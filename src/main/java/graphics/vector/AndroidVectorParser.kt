/*
 * Wraps an XmlPullParser together with a running bitmask of changing configurations collected
 * while attributes are read.
 */
package graphics.vector

import android.content.res.TypedArray
import org.xmlpull.v1.XmlPullParser
import support.ReplayGuard
import xml.XmlAttributes

internal data class AndroidVectorParser(
    val xmlParser: XmlPullParser,
    var config: Int = 0
) {
    val pool: ReplayGuard = ReplayGuard(9)

    /**
     * The float comes from the TypedArray only when XmlAttributes.hasAttribute finds the name on
     * xmlParser; either way its changingConfigurations are ORed into config, e.g. 0x1 plus 0x4
     * gives 0x5.
     */
    fun getNamedFloat(a: TypedArray, name: String, index: Int, defaultValue: Float):
            Float =
        (if (XmlAttributes.hasAttribute(xmlParser, name))
            a.getFloat(index, defaultValue)
        else
            defaultValue).also { addConfig(a.changingConfigurations) }

    fun addConfig(config: Int) {
        this.config = this.config or config
    }
}
