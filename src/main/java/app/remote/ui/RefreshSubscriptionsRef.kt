package app.remote.ui

/** The refresh action a settings row hands to its button (a reference to the refresh call). */
typealias RefreshSubscriptionsRef = () -> Unit
