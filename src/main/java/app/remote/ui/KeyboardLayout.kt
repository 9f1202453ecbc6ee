/*
 * Describes on-screen keyboards for each PlatformType as rows of KeyModel, where each key has a
 * width in key units, a kind, a visible label and a spoken label. createKey classifies a code and
 * pairs labelFor's visible label with a spoken one. buildRows makes a compact grid seven units
 * wide, while buildKeyboardRows joins a function row and typingRows' five rows with a navigation
 * cluster beside them. getKeyCodes and KeyboardLayout.allCodes flatten these layouts into code
 * sets, and keyboardRowsByPlatform caches the full grid per platform. Codes follow the web
 * KeyboardEvent.code names such as KeyA, Digit1 and ArrowUp.
 */
package app.remote.ui

/** Modifier key codes. */
val MODIFIER_KEYS = listOf(
    "ControlLeft", "ControlRight",
    "ShiftLeft", "ShiftRight",
    "AltLeft", "AltRight",
    "MetaLeft", "MetaRight",
)

/** Letter, digit, punctuation, editing and navigation key codes. */
val VALID_KEY_CODES: Set<String> = buildSet {
    // Function keys, Escape, Tab, Enter, CapsLock, Home, End, Insert and the modifiers are not in
    // this set.
    addAll(('A'..'Z').map { "Key$it" })
    addAll(('0'..'9').map { "Digit$it" })
    addAll(listOf("Backquote", "Minus", "Equal", "BracketLeft", "BracketRight", "Backslash"))
    addAll(listOf("Semicolon", "Quote", "Comma", "Period", "Slash"))
    addAll(listOf("Space", "Backspace", "Delete"))
    addAll(listOf("ArrowLeft", "ArrowUp", "ArrowRight", "ArrowDown"))
    addAll(listOf("PageUp", "PageDown"))
}

/** Glyph labels for punctuation keys. */
val KEY_LABELS = mapOf(
    "Backquote" to "`",
    "Minus" to "-",
    "Equal" to "=",
    "BracketLeft" to "[",
    "BracketRight" to "]",
    "Backslash" to "\\",
    "Semicolon" to ";",
    "Quote" to "'",
    "Comma" to ",",
    "Period" to ".",
    "Slash" to "/",
)

/** Full keyboard rows per platform, built on first use. */
val keyboardRowsByPlatform: Lazy<Map<PlatformType, List<List<KeyModel>>>> = lazy {
    // Each platform's grid is built once, on first access; getKeyCodes builds fresh rows on every
    // call rather than reading this cache.
    PlatformType.values().associateWith { buildKeyboardRows(it) }
}

/** Compact layout: function keys, navigation cluster, arrows and a modifier row. */
fun buildRows(platform: PlatformType): List<List<KeyModel>> {
    // Escape plus F1 to F6, then Tab plus F7 to F12, gives seven keys of width 1, the seven units
    // that every compact row adds up to.
    val escapeRow = listOf(createKey("Escape", platform, 1f)) + (1..6).map { createKey("F$it", platform, 1f) }
    val tabRow = listOf(createKey("Tab", platform, 1f)) + (7..12).map { createKey("F$it", platform, 1f) }
    // On Mac the Insert slot is a width-1 spacer, so the navigation rows still total seven units.
    return listOf(
        escapeRow,
        tabRow,
        listOf(
            if (platform == PlatformType.MAC) spacerKey(1f) else createKey("Insert", platform, 1f),
            createKey("Home", platform, 1f),
            createKey("PageUp", platform, 1f),
            spacerKey(1f),
            spacerKey(1f),
            createKey("ArrowUp", platform, 1f),
            spacerKey(1f),
        ),
        listOf(
            createKey("Delete", platform, 1f),
            createKey("End", platform, 1f),
            createKey("PageDown", platform, 1f),
            spacerKey(1f),
            createKey("ArrowLeft", platform, 1f),
            createKey("ArrowDown", platform, 1f),
            createKey("ArrowRight", platform, 1f),
        ),
        if (platform == PlatformType.MAC) {
            // Mac orders the modifiers Shift, Control, Alt, Meta, and the row totals 1.5 + 1.25 +
            // 1.25 + 1.5 + 1.5 = 7 units.
            listOf(
                createKey("ShiftLeft", platform, 1.5f),
                createKey("ControlLeft", platform, 1.25f),
                createKey("AltLeft", platform, 1.25f),
                createKey("MetaLeft", platform, 1.5f),
                createKey("Enter", platform, 1.5f),
            )
        } else {
            // Other platforms swap Meta and Alt and widen Control to 1.5, which again totals 7
            // units.
            listOf(
                createKey("ShiftLeft", platform, 1.5f),
                createKey("ControlLeft", platform, 1.5f),
                createKey("MetaLeft", platform, 1.25f),
                createKey("AltLeft", platform, 1.25f),
                createKey("Enter", platform, 1.5f),
            )
        },
    )
}

/**
 * Spacers use one TextLabel for both label and spokenLabel and are told apart by kind SPACER,
 * which getKeyCodes filters out.
 */
fun spacerKey(width: Float): KeyModel {
    val label = TextLabel("")
    return KeyModel(
        code = "",
        label = label,
        width = width,
        kind = KeyKind.SPACER,
        spokenLabel = label,
    )
}

fun createKey(code: String, platform: PlatformType, width: Float): KeyModel {
    // Only the eight MODIFIER_KEYS codes become MODIFIER and only CapsLock becomes LOCK; Escape,
    // Enter, F-keys and all other codes are NORMAL.
    val kind = when {
        code in MODIFIER_KEYS -> KeyKind.MODIFIER
        code == "CapsLock" -> KeyKind.LOCK
        else -> KeyKind.NORMAL
    }
    // The spoken label below overrides this one for all eight modifiers, the arrows, Space,
    // CapsLock, Backspace and Delete; every other code falls back to a second labelFor call, so
    // KeyA is both shown and spoken as A.
    val label = labelFor(code, platform)
    // Spoken labels come from string resources where the key has one.
    val spoken: LabelProvider = when (code) {
        "ControlRight" -> if (platform == PlatformType.MAC) ResourceLabel(2131689963) else ResourceLabel(2131689964)
        "ShiftLeft" -> ResourceLabel(2131689954)
        "Backspace" -> if (platform == PlatformType.MAC) ResourceLabel(2131689956) else ResourceLabel(2131689975)
        "MetaLeft" -> if (platform == PlatformType.MAC) ResourceLabel(2131689950) else ResourceLabel(2131689976)
        "ShiftRight" -> ResourceLabel(2131689966)
        "ControlLeft" -> if (platform == PlatformType.MAC) ResourceLabel(2131689951) else ResourceLabel(2131689952)
        "CapsLock" -> ResourceLabel(2131689938)
        "Space" -> ResourceLabel(2131689971)
        "ArrowRight" -> ResourceLabel(2131689934)
        "AltLeft" -> if (platform == PlatformType.MAC) ResourceLabel(2131689953) else ResourceLabel(2131689949)
        "MetaRight" -> if (platform == PlatformType.MAC) ResourceLabel(2131689962) else ResourceLabel(2131689967)
        "ArrowUp" -> ResourceLabel(2131689935)
        "ArrowDown" -> ResourceLabel(2131689932)
        "ArrowLeft" -> ResourceLabel(2131689933)
        "Delete" -> if (platform == PlatformType.MAC) ResourceLabel(2131689945) else TextLabel("Delete")
        "AltRight" -> if (platform == PlatformType.MAC) ResourceLabel(2131689965) else ResourceLabel(2131689961)
        else -> labelFor(code, platform)
    }
    return KeyModel(code, label, width, kind, spoken)
}

/**
 * Mac gets lowercase words (esc, tab, caps, return) and single glyphs for Shift, Control, Alt,
 * Meta and Delete, while other platforms get words such as Ctrl, Win and Del. Any other code is
 * looked up in KEY_LABELS, or else stripped of a leading Key and then Digit: KeyQ gives Q, Digit7
 * gives 7, Minus gives its glyph and F5 stays F5.
 */
fun labelFor(code: String, platform: PlatformType): LabelProvider = when (code) {
    "Escape" -> when (platform) {
        PlatformType.MAC -> TextLabel("esc")
        else -> TextLabel("Esc")
    }
    "Tab" -> when (platform) {
        PlatformType.MAC -> TextLabel("tab")
        else -> TextLabel("Tab")
    }
    "CapsLock" -> when (platform) {
        PlatformType.MAC -> TextLabel("caps")
        else -> TextLabel("Caps")
    }
    "ShiftLeft", "ShiftRight" -> when (platform) {
        PlatformType.MAC -> TextLabel("\u21e7")
        else -> TextLabel("Shift")
    }
    "ControlLeft", "ControlRight" -> when (platform) {
        PlatformType.MAC -> TextLabel("\u2303")
        else -> TextLabel("Ctrl")
    }
    "MetaLeft", "MetaRight" -> when (platform) {
        PlatformType.MAC -> TextLabel("\u2318")
        else -> TextLabel("Win")
    }
    "Space" -> ResourceLabel(2131689971)
    "Backspace" -> TextLabel("\u232b")
    "Enter" -> when (platform) {
        PlatformType.MAC -> TextLabel("return")
        else -> TextLabel("Enter")
    }
    "AltLeft", "AltRight" -> when (platform) {
        PlatformType.MAC -> TextLabel("\u2325")
        else -> TextLabel("Alt")
    }
    "ArrowUp" -> TextLabel("\u2191")
    "ArrowDown" -> TextLabel("\u2193")
    "ArrowLeft" -> TextLabel("\u2190")
    "ArrowRight" -> TextLabel("\u2192")
    "PageUp" -> TextLabel("PgUp")
    "PageDown" -> TextLabel("PgDn")
    "Delete" -> when (platform) {
        PlatformType.MAC -> TextLabel("\u2326")
        else -> TextLabel("Del")
    }
    "Insert" -> TextLabel("Ins")
    "Home" -> TextLabel("Home")
    "End" -> TextLabel("End")
    else -> TextLabel(KEY_LABELS[code] ?: code.removePrefix("Key").removePrefix("Digit"))
}

/** Letter keys for each character of [letters]. */
fun letterKeys(letters: String, platform: PlatformType) = letters.map { createKey("Key$it", platform, 1f) }

/** The five main typing rows, from the number row to the space row. */
fun typingRows(platform: PlatformType): List<List<KeyModel>> {
    // Every typing row spans 15 units. This row is 1 + 10 + 2 + 2, the Q row 1.5 + 10 + 2 + 1.5,
    // the A row 1.75 + 9 + 2 + 2.25 and the Z row 2.25 + 7 + 3 + 2.75. The + chain concatenates
    // left to right, whatever the indentation suggests.
    val numberRow = listOf("Backquote").map { createKey(it, platform, 1f) } +
        "1234567890".map { createKey("Digit$it", platform, 1f) } +
            listOf("Minus", "Equal")
                .map { createKey(it, platform, 1f) } +
            listOf("Backspace")
                .map { createKey(it, platform, 2f) }

    val qRow = listOf("Tab").map { createKey(it, platform, 1.5f) } +
        letterKeys("QWERTYUIOP", platform) +
            listOf("BracketLeft", "BracketRight")
                .map { createKey(it, platform, 1f) } +
            listOf("Backslash")
                .map { createKey(it, platform, 1.5f) }

    val aRow = listOf("CapsLock").map { createKey(it, platform, 1.75f) } +
        letterKeys("ASDFGHJKL", platform) +
            listOf("Semicolon", "Quote")
                .map { createKey(it, platform, 1f) } +
            listOf("Enter")
                .map { createKey(it, platform, 2.25f) }

    val zRow = listOf("ShiftLeft").map { createKey(it, platform, 2.25f) } +
        letterKeys("ZXCVBNM", platform) +
            listOf("Comma", "Period", "Slash")
                .map { createKey(it, platform, 1f) } +
            listOf("ShiftRight")
                .map { createKey(it, platform, 2.75f) }

    // Both bottom rows also total 15 units: Mac widens Meta to 1.75 and gives Space 6, while other
    // platforms keep Meta at 1.25 and give Space 7.
    val bottom = if (platform == PlatformType.MAC) {
        listOf(
            createKey("ControlLeft", platform, 1.5f),
            createKey("AltLeft", platform, 1.25f),
            createKey("MetaLeft", platform, 1.75f),
            createKey("Space", platform, 6f),
            createKey("MetaRight", platform, 1.75f),
            createKey("AltRight", platform, 1.25f),
            createKey("ControlRight", platform, 1.5f),
        )
    } else {
        listOf(
            createKey("ControlLeft", platform, 1.5f),
            createKey("MetaLeft", platform, 1.25f),
            createKey("AltLeft", platform, 1.25f),
            createKey("Space", platform, 7f),
            createKey("AltRight", platform, 1.25f),
            createKey("MetaRight", platform, 1.25f),
            createKey("ControlRight", platform, 1.5f),
        )
    }

    // buildKeyboardRows relies on this order, pairing these five rows with navRows entries 1 to 5
    // by index.
    return listOf(numberRow, qRow, aRow, zRow, bottom)
}

/** The full keyboard grid in display-row order, including the nav-cluster columns. */
fun buildKeyboardRows(platform: PlatformType): List<List<KeyModel>> {
    // There is one entry per main row, each three units wide: Insert, Home and PageUp beside the
    // function row, Delete, End and PageDown beside the number row, blanks beside the Q and A
    // rows, and the arrow block beside the Z and bottom rows.
    val navRows = listOf(
        listOf(
            if (platform == PlatformType.MAC) spacerKey(1f) else createKey("Insert", platform, 1f),
            createKey("Home", platform, 1f),
            createKey("PageUp", platform, 1f),
        ),
        listOf(
            createKey("Delete", platform, 1f),
            createKey("End", platform, 1f),
            createKey("PageDown", platform, 1f),
        ),
        listOf(spacerKey(3f)),
        listOf(spacerKey(3f)),
        listOf(spacerKey(1f), createKey("ArrowUp", platform, 1f), spacerKey(1f)),
        listOf(
            createKey("ArrowLeft", platform, 1f),
            createKey("ArrowDown", platform, 1f),
            createKey("ArrowRight", platform, 1f),
        ),
    )
    // Escape at 1.5 plus twelve function keys at 1.125 makes 15 units, matching each typing row.
    val functionRow = listOf(createKey("Escape", platform, 1.5f)) +
        (1..12).map { createKey("F$it", platform, 1.125f) }
    // mapIndexed needs a navRows entry for every main row, and six rows meet six entries. Each row
    // becomes 15 + 0.5 gap + 3 = 18.5 units. Adding a main row without a matching navRows entry
    // throws IndexOutOfBoundsException.
    return (listOf(functionRow) + typingRows(platform)).mapIndexed { index, keys ->
        keys + spacerKey(0.5f) + navRows[index]
    }
}

/** Codes of every non-spacer key in the full and compact layouts. */
fun getKeyCodes(platform: PlatformType): Set<String> =
    (buildKeyboardRows(platform) + buildRows(platform)).flatten().filter { it.kind != KeyKind.SPACER }.map { it.code }.toSet()

/** The layout's key sets under the names the key handlers use. */
object KeyboardLayout {
    // This returns MODIFIER_KEYS itself. allCodes below gathers each platform's getKeyCodes into a
    // LinkedHashSet, so codes keep the order they are first seen in, by platform entry and then by
    // row.
    val modifierKeys: List<String> get() = MODIFIER_KEYS

    /** Every key code that a layout of either platform holds. */
    val allCodes: Lazy<Set<String>> = lazy { PlatformType.entries.flatMapTo(LinkedHashSet()) { getKeyCodes(it) } }
}
