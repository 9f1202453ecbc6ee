package app.core.types

/**
 * The version of the current language.
 */
class KotlinVersion : Comparable<KotlinVersion> {
    // 2.0.21 packed as (major shl 16) + (minor shl 8) + patch.
    private val version = 131093

    /**
     * Packed values are small and non-negative, so subtraction cannot overflow; each instance
     * holds the same value.
     */
    override fun compareTo(other: KotlinVersion): Int = version - other.version

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherVersion = (other as? KotlinVersion) ?: return false
        return this.version == otherVersion.version
    }

    override fun hashCode(): Int = version

    override fun toString(): String = "2.0.21"

    companion object { val CURRENT = KotlinVersion() }
}
