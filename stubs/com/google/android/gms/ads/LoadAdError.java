/*
 * Stand-in for Google's AdMob SDK (see MobileAds): the error that every load of the stand-in ends
 * with.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    /** The ad request succeeded, but no ad was returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The real LoadAdError's toString gives a JSON form instead of this plain text.
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
