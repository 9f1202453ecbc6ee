package com.obdavan.remote.controller

/**
 * The pages of the mobile settings navigation. DispatchFunction kind 12 slides between them by depth: ROOT is
 * depth 0, the ordinals 2, 3, 5 and 8 are pages opened from a sub-page (depth 2), the others sub-pages of the root.
 * The names are a guess from the settings jobs (account, login devices, account deletion, membership, about);
 * only the order and depths come from the callers.
 */
enum class MobileSettingsRoute {
    ROOT,
    ACCOUNT,
    LOGIN_DEVICES,
    ACCOUNT_DELETION,
    MEMBERSHIP,
    SUBSCRIPTIONS,
    GENERAL,
    ABOUT,
    DATA_RIGHTS,
}
