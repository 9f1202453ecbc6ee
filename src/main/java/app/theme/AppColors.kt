package app.theme

/** The remote screens' colour names (app.remote.theme.AppColors). */
typealias AppColors = app.remote.theme.AppColors
