/*
 * Holds eight shared y0.a_2 instances, built once in the static initializer. Each wraps one
 * ToolbarButtons or LabelContent constant, with its own fixed integer key and false as the last
 * argument.
 */
package app.ui;

/**
 * The class is abstract and has only static fields, so it is never instantiated. Callers read the
 * fields directly, and every use shares the same objects.
 */
public abstract class ComposableLambdasA {
    public static final y0.a_2 lambda1;
    public static final y0.a_2 lambda2;
    public static final y0.a_2 lambda3;
    public static final y0.a_2 lambda4;
    public static final y0.a_2 lambda5;
    public static final y0.a_2 lambda6;
    public static final y0.a_2 lambda7;
    public static final y0.a_2 lambda8;

    static {
        ToolbarButtons toolbarButtons = ToolbarButtons.FIRST_TEXT_BUTTON;
        lambda1 = new y0.a_2(-1180597837, toolbarButtons, false);
        ToolbarButtons toolbarButtons2 = ToolbarButtons.SECOND_TEXT_BUTTON;
        lambda2 = new y0.a_2(1390778413, toolbarButtons2, false);
        // lambda3 and lambda4 wrap LabelContent.VARIANT_0 and VARIANT_1, which draw the A+ and A−
        // text labels. The other six fields wrap ToolbarButtons constants.
        LabelContent labelContent = LabelContent.VARIANT_0;
        lambda3 = new y0.a_2(1601502671, labelContent, false);
        LabelContent labelContent2 = LabelContent.VARIANT_1;
        lambda4 = new y0.a_2(340694544, labelContent2, false);
        ToolbarButtons toolbarButtons3 = ToolbarButtons.ENTER_BUTTON;
        lambda5 = new y0.a_2(1020942248, toolbarButtons3, false);
        ToolbarButtons toolbarButtons4 = ToolbarButtons.UP_BUTTON;
        lambda6 = new y0.a_2(-1084138155, toolbarButtons4, false);
        ToolbarButtons toolbarButtons5 = ToolbarButtons.CLOSE_TEXT_BUTTON;
        lambda7 = new y0.a_2(1826524236, toolbarButtons5, false);
        ToolbarButtons toolbarButtons6 = ToolbarButtons.DOWN_BUTTON;
        lambda8 = new y0.a_2(1359674950, toolbarButtons6, false);
    }
}
