package app.remote.ui

/**
 * The distribution channels the app is built for, by id. A guess: the first commit names only "cn"; the second
 * entry stands for every other build.
 */
enum class DistributionChannel(@JvmField val id: String) {
    CN("cn"),
    GLOBAL("global");

    companion object {
        /** Every channel, in declaration order (DistributionChannelResolver looks "cn" up here). */
        @JvmField
        val CHANNELS: List<DistributionChannel> = entries.toList()

        /** The channel of this build: the China channel (the app's text is Chinese, its push and payments are the cn ones). */
        @JvmStatic
        fun current(): DistributionChannel = DistributionChannelResolver.resolveChinaChannel()
    }
}
