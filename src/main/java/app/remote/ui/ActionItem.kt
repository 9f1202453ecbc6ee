package app.remote.ui

/**
 * The UI-state and presentation code names its labels ActionItem; they are LabelProviders, read with
 * labelAt during composition and labelFor from a Context.
 */
typealias ActionItem = LabelProvider
