/*
 * Holds one promoted app as immutable fields set once in the constructor. GiftAdapter uses the
 * title both as the lookup key and as the fallback text, and the icon address both as the row tag
 * and as the download source. ImageLoader uses the package name to name the cached icon file.
 */
package net.fenvaro.android.xmlparser;

/** One promoted app: its package, texts and icon address. */
public class GiftItem {
    private final String packageName;
    private final String title;
    private final String description;
    private final String defaultDescription;
    private final String iconUrl;

    public GiftItem(String packageName, String title, String description, String defaultDescription, String iconUrl) {
        this.packageName = packageName;
        this.title = title;
        this.description = description;
        this.defaultDescription = defaultDescription;
        this.iconUrl = iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    /** The key of the localized description. */
    public String getDescription() {
        return description;
    }

    /** The description to show when no localized one is known. */
    public String getDefaultDescription() {
        return defaultDescription;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
