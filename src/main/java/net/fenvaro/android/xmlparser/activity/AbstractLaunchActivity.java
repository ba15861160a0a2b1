/*
 * Runs the app's launch screen. onCreate sets up an edge-to-edge window, records permission and
 * ad-skip state from subclass hooks, picks an ad style, calls onPrepare and then asks
 * AppUtils.checkLaunchAllowed whether to proceed. Its callback, handleLaunch, either shows a
 * privacy-consent panel whose start button leads on, or loads ads and runs a countdown that opens
 * the next screen once an ad is loaded or time runs out. Every exit path in this class calls
 * UMConfigure.init before startNextActivity, then finishes the activity. Subclasses supply the
 * next activity class, the permissions to check and whether ads are skipped.
 */
package net.fenvaro.android.xmlparser.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.gms.ads.MobileAds;
import com.umeng.commonsdk.UMConfigure;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.ads.AdHelper;
import net.fenvaro.android.xmlparser.ads.AppOpenAdManager;
import net.fenvaro.android.xmlparser.application.AbstractApplication;
import net.fenvaro.android.xmlparser.AppUtils;
import net.fenvaro.promotionsdk.R;

public abstract class AbstractLaunchActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private boolean permissionsGranted;
    private boolean skipAds;
    private CountDownTimer countDownTimer;
    protected boolean adsEnabled = true;
    /**
     * Total countdown length in milliseconds before the splash stops waiting for an ad.
     */
    protected long splashDuration = 2500L;
    /**
     * Minimum time that must pass before a loaded ad may cut the countdown short. With 2500 and
     * 1000, ticks act only once 1500 ms or less remain.
     */
    protected long tickInterval = 1000L;
    /**
     * Passed to AdHelper.loadAds; onCreate overwrites it with 6 when the application reports a
     * nonzero ad type, else 4.
     */
    protected int adStyle = 4;
    protected LinearLayout privacyLayout;
    protected AppCompatCheckBox privacyCheckBox;
    protected Button startButton;
    /**
     * Forwarded to PrivacyActivity.start when the policy link is tapped.
     */
    protected boolean privacyRequired = false;

    protected abstract boolean shouldSkipAds();

    protected abstract String[] getRequiredPermissions();

    protected abstract Class<?> getNextActivityClass();

    /**
     * Hook run in onCreate after the ad style is chosen and before the launch check; the default
     * does nothing.
     */
    protected void onPrepare() {
    }

    private void prepareAppOpenAd() {
        if (getApplication() instanceof AbstractApplication) {
            AbstractApplication application = (AbstractApplication) getApplication();
            application.initAppOpenAdManager(getApplication());
            if (application.getAppOpenAdManager() != null) {
                AppOpenAdManager appOpenAdManager = application.getAppOpenAdManager();
                // Loads only when no request is in flight and no ad is ready, so repeated calls
                // don't stack requests.
                if (!appOpenAdManager.isLoading()) {
                    if (!appOpenAdManager.isAdAvailable()) {
                        application.getAppOpenAdManager().loadAd();
                    }
                }
            }
        }
    }

    private void handleLaunch(boolean isGoogleChannel, boolean countryPermitLaunch) {
        if (countryPermitLaunch && isGoogleChannel) {
            setContentView(getLayoutId());
            initViews();
            // Reveals and animates the consent controls only while both are hidden; if either is
            // already visible, nothing is re-animated.
            if (privacyLayout.getVisibility() != View.VISIBLE && startButton.getVisibility() != View.VISIBLE) {
                startButton.setVisibility(View.VISIBLE);
                privacyLayout.setVisibility(View.VISIBLE);
                Animation translateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_translate);
                startButton.startAnimation(translateAnimation);
                privacyLayout.startAnimation(translateAnimation);
            }
        } else {
            AdHelper.getInstance().loadAds(this, adStyle, adsEnabled);
            prepareAppOpenAd();
            // Ticks every 200 ms across splashDuration. The handled flag ensures the next screen
            // is opened once, whether from an early tick or from onFinish.
            countDownTimer = new CountDownTimer(splashDuration, 200L) {
                boolean handled = false;

                @Override
                public void onTick(long millisUntilFinished) {
                    // An early exit needs ads not skipped, at least tickInterval elapsed and a
                    // loaded ad; otherwise waiting continues until onFinish.
                    if (!skipAds && !handled && millisUntilFinished <= splashDuration - tickInterval) {
                        if (AdHelper.getInstance().isAdLoaded()) {
                            countDownTimer.cancel();
                            handled = true;
                            openNextScreen();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (handled) return;
                    // With no ad to show, go straight on; otherwise the ad path in openNextScreen
                    // decides.
                    if (skipAds || !AdHelper.getInstance().isAdLoaded()) {
                        UMConfigure.init(getApplicationContext(), null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
                        startNextActivity();
                        finish();
                    } else {
                        openNextScreen();
                    }
                }
            }.start();
        }
    }

    private void startMainActivity() {
        UMConfigure.init(getApplicationContext(), null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
        startNextActivity();
        finish();
    }

    private void openNextScreen() {
        // When the required permissions are already held, no ad is shown here: the next activity
        // starts and AdHelper.deferAd is called.
        if (permissionsGranted) {
            UMConfigure.init(getApplicationContext(), null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
            startNextActivity();
            AdHelper.getInstance().deferAd();
            finish();
        } else {
            // showAd gets startMainActivity as its continuation. A false return means no ad was
            // shown, so the next activity starts immediately instead.
            if (!AdHelper.getInstance().showAd(this::startMainActivity)) {
                UMConfigure.init(getApplicationContext(), null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
                startNextActivity();
                finish();
            }
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    protected void initViews() {
        privacyLayout = findViewById(R.id.ll_privacy);
        privacyCheckBox = findViewById(R.id.cb_privacy);
        TextView privacyTextView = findViewById(R.id.tv_privacy_policy);
        startButton = findViewById(R.id.btn_start);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String text = getString(R.string.fenvaro_setting_privacypolicy_title);
        builder.append(text);
        builder.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyTextView.setText(builder);

        startButton.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        privacyTextView.setOnClickListener(this);
        privacyCheckBox.setOnCheckedChangeListener(this);

        // The negative state_checked entry matches unchecked, and ColorStateList uses the first
        // matching row, so the row order pairs unchecked with the first color.
        int[][] state = new int[][]{new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };
        int[] color = new int[]{ContextCompat.getColor(this, R.color.splashCheckBoxUnCheckColor),
                ContextCompat.getColor(this, R.color.splashCheckBoxCheckColor)
        };
        ColorStateList checkBoxTintList = new ColorStateList(state, color);
        CompoundButtonCompat.setButtonTintList(privacyCheckBox, checkBoxTintList);
        // Start stays disabled until the privacy box is checked, matching what onCheckedChanged
        // does later.
        startButton.setEnabled(privacyCheckBox.isChecked());
    }

    protected void startNextActivity() {
        Intent intent = new Intent(AbstractLaunchActivity.this, getNextActivityClass());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    protected boolean hasRequiredPermissions() {
        String[] requiredPermissions = getRequiredPermissions();
        // No list, an empty list, or an API level below 23 (no runtime permissions) counts as
        // granted; otherwise any single denial returns false.
        if (requiredPermissions == null || requiredPermissions.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PrivacyActivity.REQUEST_CODE && data != null) {
            boolean accept = data.getBooleanExtra(PrivacyActivity.EXTRA_ACCEPT, false);
            // The checkbox exists only after handleLaunch has built the consent layout, so a
            // result arriving before that is ignored.
            if (privacyCheckBox != null) {
                privacyCheckBox.setChecked(accept);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cb_privacy) {
            startButton.setEnabled(isChecked);
            startButton.setTextColor(isChecked ? ContextCompat.getColor(this, R.color.splashButtonTextColor) :
                    ContextCompat.getColor(this, R.color.splashButtonDisableTextColor));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start) {
            // Made unclickable at once so a second tap can't start the next activity twice.
            v.setClickable(false);
            AppUtils.setShowPrivacy(this, false);
            // Without a loaded ad, ads are initialized muted and requested, and the app moves on
            // without waiting for them.
            if (skipAds || !AdHelper.getInstance().isAdLoaded()) {
                MobileAds.initialize(getApplicationContext());

                //mute ad
                MobileAds.setAppMuted(true);

                AdHelper.getInstance().loadAds(this, adStyle, adsEnabled);
                prepareAppOpenAd();
                UMConfigure.init(getApplicationContext(), null, null, UMConfigure.DEVICE_TYPE_PHONE, null);
                startNextActivity();
                finish();
            } else {
                openNextScreen();
            }
        } else if (v.getId() == R.id.ll_privacy) {
            // Tapping anywhere on the row flips the checkbox, which in turn drives
            // onCheckedChanged.
            privacyCheckBox.toggle();
        } else if (v.getId() == R.id.tv_privacy_policy) {
            try {
                // Failures opening the policy screen are printed and otherwise ignored, leaving
                // the launch screen usable.
                PrivacyActivity.start(this, null, privacyRequired);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a MAIN intent brings an already running task to the front, this instance finishes
        // so the existing task shows instead of a new splash.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                finish();
                return;
            }
        }

        // Read before the asynchronous launch check and captured by its callback.
        boolean isGoogleChannel = AppUtils.shouldShowPrivacy(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // On API 21 and above the layout extends under a transparent navigation bar; on API 28
            // and above it also lays out into display cutouts at the short edges.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                windowLayoutParams.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(windowLayoutParams);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        permissionsGranted = hasRequiredPermissions();
        skipAds = shouldSkipAds();

        // A nonzero getAdType selects style 6; other application types and a zero ad type keep 4.
        adStyle = (getApplication() instanceof AbstractApplication ? ((AbstractApplication) getApplication()).getAdType() != 0 ? 6 : 4 : 4);

        onPrepare();
        // handleLaunch runs from this callback, so no content view is set until the check answers.
        AppUtils.checkLaunchAllowed(this, countryPermitLaunch -> handleLaunch(isGoogleChannel, countryPermitLaunch));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks can't start an activity after this one is
        // destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Re-applied on each focus gain because the system can reveal the bars while focus is
            // elsewhere; the sticky immersive flag hides them again after a swipe.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }
}
