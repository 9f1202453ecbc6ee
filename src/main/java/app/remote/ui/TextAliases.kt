package app.remote.ui

/** The names callers use for a string resource with arguments; ResourceString is the class. */
typealias ResourceText = ResourceString
typealias TextRes = ResourceString

/** UiText stands for any label; UiText(id, arguments) builds a string-resource label. */
typealias UiText = LabelProvider

fun UiText(id: Int, arguments: List<Any?> = emptyList()): UiText = ResourceString(id, arguments)

/** A label that shows its value unchanged. */
internal typealias RawText = LiteralText

/** An instant shown with a pattern from resources, in a given zone. */
typealias DateTimeItem = DateTimeValue

/** Any label a line of text shows. */
typealias LocalizedText = LabelProvider

/** A label from a string resource. */
typealias ResourceLabel = ResourceString

/** A label that shows its text unchanged. */
internal typealias TextLabel = LiteralText

/** The title of the takeover prompt, a string resource. */
typealias RemoteTakeoverPromptTitle = ResourceString
