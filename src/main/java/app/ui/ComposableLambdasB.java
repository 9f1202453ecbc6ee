/*
 * Holds eleven prebuilt y0.a_2 instances, created in the static initializer. Nine wrap
 * ToolbarButtons constants and two wrap LabelContent constants, each with its own fixed integer
 * key and false as the last argument.
 */
package app.ui;

/**
 * The class is abstract and has no instances. Callers read the static fields, which are assigned
 * once when the class first initializes, so every use shares them.
 */
public abstract class ComposableLambdasB {
    public static final y0.a_2 lambda1;
    public static final y0.a_2 lambda2;
    public static final y0.a_2 lambda3;
    public static final y0.a_2 lambda4;
    public static final y0.a_2 lambda5;
    public static final y0.a_2 lambda6;
    public static final y0.a_2 lambda7;
    public static final y0.a_2 lambda8;
    public static final y0.a_2 lambda9;
    public static final y0.a_2 lambda10;
    public static final y0.a_2 lambda11;

    static {
        ToolbarButtons toolbarButtons = ToolbarButtons.BACK_BUTTON;
        lambda1 = new y0.a_2(1363259924, toolbarButtons, false);
        ToolbarButtons toolbarButtons2 = ToolbarButtons.REFRESH_BUTTON;
        lambda2 = new y0.a_2(1194701788, toolbarButtons2, false);
        ToolbarButtons toolbarButtons3 = ToolbarButtons.SECOND_LABEL_BUTTON;
        lambda3 = new y0.a_2(-120908968, toolbarButtons3, false);
        ToolbarButtons toolbarButtons4 = ToolbarButtons.MORE_BUTTON;
        lambda4 = new y0.a_2(2041521988, toolbarButtons4, false);
        ToolbarButtons toolbarButtons5 = ToolbarButtons.LABEL_BUTTON;
        lambda5 = new y0.a_2(-2096917317, toolbarButtons5, false);
        ToolbarButtons toolbarButtons6 = ToolbarButtons.ICON_LABEL_BUTTON;
        lambda6 = new y0.a_2(213925898, toolbarButtons6, false);
        // lambda7 and lambda8 wrap LabelContent.VARIANT_2 and VARIANT_3. These render the
        // localized remote_label_back and remote_label_back_long strings in
        // ThemeColors.getForegroundLight.
        LabelContent labelContent = LabelContent.VARIANT_2;
        lambda7 = new y0.a_2(1030102436, labelContent, false);
        LabelContent labelContent2 = LabelContent.VARIANT_3;
        lambda8 = new y0.a_2(-1452207191, labelContent2, false);
        ToolbarButtons toolbarButtons7 = ToolbarButtons.SUBMIT_BUTTON;
        lambda9 = new y0.a_2(-1088268894, toolbarButtons7, false);
        ToolbarButtons toolbarButtons8 = ToolbarButtons.CLOSE_ICON_BUTTON;
        lambda10 = new y0.a_2(-50358301, toolbarButtons8, false);
        ToolbarButtons toolbarButtons9 = ToolbarButtons.FIRST_LABEL_BUTTON;
        lambda11 = new y0.a_2(-1548441436, toolbarButtons9, false);
    }
}
