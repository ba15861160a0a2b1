/*
 * Robolectric tests of LaunchActivity's two paths. On a first launch it shows a consent row whose
 * checkbox controls the start button, and a policy link that opens PrivacyActivity for request
 * code 272; the result of that request sets or clears the box. Pressing start then opens
 * MainActivity, finishes the launcher and records consent. Once AppUtils.shouldShowPrivacy is
 * false, no consent row appears and MainActivity starts on its own after a delay of between 1 and
 * 3 s. Each test begins with empty preferences, so a first launch is the default state.
 */
package cn.fenvaro.soundrecorder.app;

import static cn.fenvaro.soundrecorder.AppTestSupport.app;
import static cn.fenvaro.soundrecorder.AppTestSupport.idle;
import static cn.fenvaro.soundrecorder.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.fenvaro.android.xmlparser.AppUtils;
import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.promotionsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.fenvaro.soundrecorder.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Built with the MAIN/LAUNCHER intent that the home screen uses to start the app.
     */
    private static LaunchActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LaunchActivity.class.getName());
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void firstLaunchAsksForConsentThenStartsMain() {
        LaunchActivity activity = launch();
        View privacy = activity.findViewById(R.id.ll_privacy);
        CheckBox box = activity.findViewById(R.id.cb_privacy);
        View start = activity.findViewById(R.id.btn_start);
        // Before any consent, both the row and the start button show, but the box is unticked and
        // start is disabled.
        assertEquals(View.VISIBLE, privacy.getVisibility());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertFalse(box.isChecked());
        assertFalse(start.isEnabled());
        CharSequence link = ((TextView) activity.findViewById(R.id.tv_privacy_policy)).getText();
        assertEquals("Privacy Policy", link.toString());
        // The link text carries exactly one underline span.
        assertEquals(1, ((Spanned) link).getSpans(0, link.length(), UnderlineSpan.class).length);

        // A click on the whole row toggles the box, and the start button follows the box: on, then
        // off, then on again through a click on the box itself.
        privacy.performClick();
        assertTrue(box.isChecked());
        assertTrue(start.isEnabled());
        privacy.performClick();
        assertFalse(start.isEnabled());
        box.performClick();
        assertTrue(start.isEnabled());

        // Start records consent, so shouldShowPrivacy is false afterwards; the later-launch test
        // sets that same state directly.
        start.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(AppUtils.shouldShowPrivacy(activity));
    }

    @Test
    public void policyLinkAnswersRequest272() {
        LaunchActivity activity = launch();
        CheckBox box = activity.findViewById(R.id.cb_privacy);
        // The link opens the policy for a result with request code 272, so the launcher learns the
        // answer.
        activity.findViewById(R.id.tv_privacy_policy).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(272, request.requestCode);
        assertEquals(PrivacyActivity.class.getName(), request.intent.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, request.intent).setup().get();
        privacy.findViewById(R.id.btn_agree).performClick();
        assertTrue(privacy.isFinishing());
        Intent answer = shadowOf(privacy).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        // receiveResult calls the launcher's onActivityResult as the system would: RESULT_OK ticks
        // the box and enables start.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertTrue(box.isChecked());
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());

        // A cancelled result clears the box again, even after an earlier OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(box.isChecked());
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
    }

    @Test
    public void laterLaunchWaitsOnTheSplashForAnAdThenStartsMain() {
        // Records consent up front so this launch skips the consent row.
        AppUtils.setShowPrivacy(app(), false);
        LaunchActivity activity = launch();
        assertNull(activity.findViewById(R.id.ll_privacy));
        // After 1 s nothing has started yet. By 3 s in all, MainActivity has been started and the
        // launcher is finishing.
        idleFor(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        idleFor(2000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
