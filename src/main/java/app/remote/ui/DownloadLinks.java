package app.remote.ui;

/**
 * Builds download URLs to the website depending on the current language.
 */
public abstract class DownloadLinks {


    public static final ResourceString ICON = new ResourceString(2131689792);


    /**
     * Only the exact code zh selects the root path; any other language gets the en path. A null
     * language throws.
     */
    public static String buildDownloadUrl(String language) {
        String domain;
        if (language.equals("zh")) {
            domain = "https://desk-link.example/";
        } else {
            domain = "https://desk-link.example/en/";
        }
        return domain + "download/" + "?from=app-android";


    }
}
