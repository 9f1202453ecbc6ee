package app.remote.ui;

/**
 * Maps each key to its button rule. Only "terminal" works without focus.
 */
public abstract class MagicButtonRules {
    public static final Object rules;

    static {
        // The array size must match the four entries filled in below.
        R4.k_2[] entries = new R4.k_2[4];
        MagicButtonRule typed = new MagicButtonRule(700L, 3700L, true, S4.o_2.X(new String[]{"enter", "ctrl-a"}));
        entries[0] = new R4.k_2("typed", typed);
        MagicButtonRule selected = new MagicButtonRule(250L, 2000L, true, S5.l_2.C("ctrl-c"));
        entries[1] = new R4.k_2("selected", selected);
        MagicButtonRule paste = new MagicButtonRule(250L, 3000L, true, S5.l_2.C("ctrl-v"));
        entries[2] = new R4.k_2("paste", paste);
        MagicButtonRule terminal = new MagicButtonRule(700L, 3700L, false, S4.o_2.X(new String[]{"enter", "tab"}));
        entries[3] = new R4.k_2("terminal", terminal);
        // Built once, when the class is first loaded.
        rules = S4.A_2.f0(entries);
    }
}
