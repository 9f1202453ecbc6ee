package lan

/** Per-direction channel keys for a grant; the keys are left out of [toString]. */
class LanChannelKeys(
    val grantId: String,
    val c2sKey: ByteArray,
    val s2cKey: ByteArray,
) {
    /**
     * Prints only the grant id, keeping key bytes out of logs.
     */
    override fun toString() = "LanChannelKeys(grant=$grantId)"
}
