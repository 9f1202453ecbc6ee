/*
 * Builds, once at class initialization, a map from the four names "typed", "selected", "paste" and
 * "terminal" to one MagicButtonRule each.
 */
package app.remote.ui;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class MagicButtonRules {
    public static final java.util.Map<String, MagicButtonRule> rules;

    static {
        Pair[] entries = new Pair[4];
        // typed and terminal share warmup 700 and lifetime 3700 but differ in requiresFocus and in
        // their second action. selected and paste share warmup 250 but differ in lifetime and
        // action.
        MagicButtonRule typed = new MagicButtonRule(700L, 3700L, true, CollectionsKt.listOf(new String[]{"enter", "ctrl-a"}));
        entries[0] = new Pair("typed", typed);
        MagicButtonRule selected = new MagicButtonRule(250L, 2000L, true, CollectionsKt.listOf("ctrl-c"));
        entries[1] = new Pair("selected", selected);
        MagicButtonRule paste = new MagicButtonRule(250L, 3000L, true, CollectionsKt.listOf("ctrl-v"));
        entries[2] = new Pair("paste", paste);
        MagicButtonRule terminal = new MagicButtonRule(700L, 3700L, false, CollectionsKt.listOf(new String[]{"enter", "tab"}));
        entries[3] = new Pair("terminal", terminal);
        rules = MapsKt.mapOf(entries);
    }
}
