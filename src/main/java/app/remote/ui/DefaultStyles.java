package app.remote.ui;

public abstract class DefaultStyles {
    /**
     * Fixed once at class initialization. Changing ResourceIds.resourceSix changes the default
     * everywhere.
     */
    public static final ResourceString defaultStyle = ResourceIds.resourceSix;
}
