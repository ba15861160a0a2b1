/*
 * Shows a policy screen and reports the user's choice as an activity result. start launches it for
 * a result from an activity; from any other context it opens in a new task, and no result comes
 * back. Agree, and back on a required policy, both go through answer, which sets the result and
 * finishes.
 */
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.fenvaro.promotionsdk.R;

/**
 * Shows the privacy policy. Agree answers the starting activity (request 272) with "accept" true;
 * when the policy is required, going back answers "accept" false.
 */
public class PrivacyActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 272;
    public static final String EXTRA_ACCEPT = "accept";
    private static final String EXTRA_POLICY = "policy";
    private static final String EXTRA_REQUIRED = "required";

    /** Opens the policy: policy replaces the SDK's own text when given. */
    public static void start(Context context, String policy, boolean required) {
        Intent intent = new Intent(context, PrivacyActivity.class)
                .putExtra(EXTRA_POLICY, policy)
                .putExtra(EXTRA_REQUIRED, required);
        // Only an activity can receive onActivityResult, so other contexts get a plain start,
        // which needs FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setTitle(R.string.fenvaro_setting_privacypolicy_title);
        String policy = getIntent().getStringExtra(EXTRA_POLICY);
        // A null or empty policy keeps whatever text the layout gives tv_policy.
        if (!TextUtils.isEmpty(policy)) {
            ((TextView) findViewById(R.id.tv_policy)).setText(policy);
        }
        findViewById(R.id.btn_agree).setOnClickListener(v -> answer(true));
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(EXTRA_REQUIRED, false)) {
            answer(false);
        } else {
            // An optional policy closes through the default back handling without setResult, so
            // the caller sees RESULT_CANCELED and no accept extra.
            super.onBackPressed();
        }
    }

    private void answer(boolean accept) {
        // RESULT_OK goes with accept true and RESULT_CANCELED with false, so callers can test
        // either one.
        setResult(accept ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(EXTRA_ACCEPT, accept));
        finish();
    }
}
