/*
 * An immutable pair of the message to show and an optional replacement package name, both set once
 * in the constructor and only read after that.
 */
package net.fenvaro.android.xmlparser.update;

/** What a check for a newer app found: the message to show, and the package to get, if any. */
public class UpdateResult {
    private final String message;
    private final String newPackageName;

    /**
     * Neither argument is checked, so either may be null.
     */
    public UpdateResult(String message, String newPackageName) {
        this.message = message;
        this.newPackageName = newPackageName;
    }

    public String getMessage() {
        return message;
    }

    /** The package that replaces this app, or null when the update is of this app itself. */
    public String getNewPackageName() {
        return newPackageName;
    }
}
