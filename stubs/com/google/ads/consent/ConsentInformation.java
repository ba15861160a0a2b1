/*
 * Stand-in for Google's consent library, which no registry here serves. It knows of no consent
 * given, so b(), asked whether to request non-personalized ads, always answers true.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Whether only non-personalized ads may be asked for. */
    public boolean b() {
        return true;
    }
}
