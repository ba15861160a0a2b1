/*
 * Lazily created single instance with an enabled flag, which starts false and has no setter.
 */
package app.files;

public class Flags {

    private static Flags instance;

    public static Flags getInstance() {
        if (instance == null) {
            instance = new Flags();
        }
        return instance;
    }

    private boolean enabled;

    private Flags() {
    }

    public boolean isEnabled() {
        return enabled;
    }
}
