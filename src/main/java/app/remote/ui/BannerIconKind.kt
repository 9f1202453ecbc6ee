package app.remote.ui

/** The icon a banner or button draws with renderKindField: the settings icons (BACK, REFRESH, …). */
typealias BannerIconKind = SettingsIcon
