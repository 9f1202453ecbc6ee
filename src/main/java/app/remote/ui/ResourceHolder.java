/*
 * Holds one shared ResourceString, built once at class initialisation from a fixed resource id.
 */
package app.remote.ui;

public abstract class ResourceHolder {
    public static final ResourceString iconResource = new ResourceString(2131689804);
}
