package pin

/**
 * The settings page's PIN hook, which ControllerScreenContent2 hands to SettingsScreenContent. The first commit calls
 * none of its members, so it has none.
 */
class PinHandler
