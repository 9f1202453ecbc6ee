package app.remote.ui;

public abstract class DefaultStyles {
    /**
     * Fixed once at class initialization. Changing KeyLabels.resourceSix changes the default
     * everywhere.
     */
    public static final KeyLabel defaultStyle = KeyLabels.resourceSix;
}
