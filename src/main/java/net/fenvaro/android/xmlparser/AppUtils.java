/*
 * Gathers static helpers that share process-wide state. The icon cache folder and the referrer
 * suffix live in static fields that AbstractApplication.onCreate overwrites, so reads made before
 * that see the defaults. The privacy flag lives in the default shared preferences. The feedback
 * and store methods build intents and start them from the given context, catching the error raised
 * when no activity can handle them.
 */
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import net.fenvaro.promotionsdk.R;

/**
 * Shared helpers of the SDK: the privacy step's stored flag, the launch check, feedback mail and
 * the store page of an app.
 */
public class AppUtils {
    private static final String KEY_SHOW_PRIVACY = "promotion_show_privacy";

    /** Where downloaded gift icons are cached; AbstractApplication points it at the app's cache. */
    public static String iconCachePath = System.getProperty("java.io.tmpdir") + "/promotion_icons";
    /** Names the app in store referrers; AbstractApplication sets it to the app's package. */
    private static String referrerSuffix = "";

    public interface LaunchCallback {
        void onResult(boolean launchAllowed);
    }

    /** Stores whether the privacy step is still to be shown at launch. */
    public static void setShowPrivacy(Context context, boolean show) {
        // apply writes in the background: shouldShowPrivacy sees the new value at once, but it may
        // reach disk later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SHOW_PRIVACY, show).apply();
    }

    /** True until the privacy step has been passed once. */
    public static boolean shouldShowPrivacy(Context context) {
        // Defaults to true when the key was never written, so a first launch shows the privacy
        // step.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_PRIVACY, true);
    }

    /** Answers whether the app may start: the app has no region or channel limit, so it may. */
    public static void checkLaunchAllowed(Context context, LaunchCallback callback) {
        // The callback always runs synchronously with true, before this method returns, so callers
        // must not assume it arrives later.
        callback.onResult(true);
    }

    /** Opens a mail to the feedback address with the app's name and the device in the subject. */
    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.promotion_feedback_email)));
        // The subject string takes three format arguments in this order: the app's label, the
        // device model and the Android release.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.promotion_feedback_subject,
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()), Build.MODEL, Build.VERSION.RELEASE));
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.promotion_feedback_title)));
        } catch (ActivityNotFoundException e) {
            // The exception is only printed, and the call returns normally with nothing shown.
            e.printStackTrace();
        }
    }

    /**
     * Opens the store page of packageName, with referrer (already encoded, starting with "&")
     * appended when given; without a store app the page opens in a browser.
     */
    public static void openInStore(Context context, String packageName, String referrer) {
        // Example: packageName com.x and referrer &referrer=abc give
        // details?id=com.x&referrer=abc; a null referrer adds nothing.
        String query = "details?id=" + packageName + (referrer == null ? "" : referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only the data changes to the web address; the action and the flags set above stay on
            // the reused intent.
            context.startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/" + query)));
        }
    }

    public static void setReferrerSuffix(String suffix) {
        referrerSuffix = suffix;
    }

    /** The part of a store referrer that names this app's promotion campaign. */
    public static String getReferrerSuffix() {
        return referrerSuffix;
    }
}
