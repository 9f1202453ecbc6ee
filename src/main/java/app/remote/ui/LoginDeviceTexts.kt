package app.remote.ui

/**
 * The login-device page's fixed texts under the names its composables use; each is the ResourceIds constant with
 * that text, so both names share one instance.
 */
internal object LoginDeviceTexts {
    val header: ResourceString get() = ResourceIds.resourceOne
    val retryLabel: ResourceString get() = ResourceIds.resourceTwo
    val currentDeviceTitle: ResourceString get() = ResourceIds.resourceThree
    val removeDeviceNote: ResourceString get() = ResourceIds.resourceFour
    val currentDeviceBadge: ResourceString get() = ResourceIds.resourceFive
    val loadFailed: ResourceString get() = ResourceIds.resourceSeven
    val sectionTitle: ResourceString get() = ResourceIds.resourceNine
    val otherDevicesTitle: ResourceString get() = ResourceIds.resourceEleven
    val footerNote: ResourceString get() = ResourceIds.resourceTwelve
    val resendCode: ResourceString get() = ResourceIds.resourceThirteen
    val footerHint: ResourceString get() = ResourceIds.resourceFifteen
    val verifyAction: ResourceString get() = ResourceIds.resourceSixteen
    val verifyingProgress: ResourceString get() = ResourceIds.resourceSeventeen
    val verifyTitle: ResourceString get() = ResourceIds.resourceNineteen
    val removeConfirm: ResourceString get() = ResourceIds.resourceTwenty
    val sendCode: ResourceString get() = ResourceIds.resourceTwentyOne
    val sendingProgress: ResourceString get() = ResourceIds.resourceTwentyTwo
    val codeLabel: ResourceString get() = ResourceIds.resourceThirtyThree
}
