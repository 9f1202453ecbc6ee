package app.settings

/** The remote settings the drawer's preset rows read (RemoteDrawerSectionGroupContent): the controller's preferences. */
typealias RemoteSettings = com.obdavan.remote.controller.ControllerPreferences
