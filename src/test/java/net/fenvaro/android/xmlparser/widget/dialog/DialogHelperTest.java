package net.fenvaro.android.xmlparser.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.play.core.appupdate.AppUpdateManager;

import net.fenvaro.android.xmlparser.GiftItem;
import net.fenvaro.android.xmlparser.reward.RewardInfo;
import net.fenvaro.android.xmlparser.update.UpdateResult;
import net.fenvaro.promotionsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    /**
     * Rebuilt for each test by setUp. Every dialog is shown over it, and its started intents and
     * isFinishing are what the exit tests check.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so its fragment manager
        // can commit dialog fragments straight away.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Robolectric's main looper is paused, so posted messages run only when it is idled. Without
     * this call, fragment commits, dismissals and posted callbacks would not have happened when
     * the asserts run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Commits the fragment under the tag "dialog" and idles so the commit runs and the view
     * exists. requireView throws if the fragment has no view, so a failed show ends the test here.
     */
    private View show(CommonDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        idle();
        return dialog.requireView();
    }

    /**
     * Takes the oldest intent that has not been read yet and gives null when none is left. Because
     * each call uses up one intent, the exit-gift test must read the install intent before the
     * tile intent.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns a new, mutable two-item list on every call. The first item is the one the exit-gift
     * header shows, and both items fill the grid.
     */
    private static ArrayList<GiftItem> gifts() {
        return new ArrayList<>(Arrays.asList(
                new GiftItem("com.example.gift", "Gift One", "gift_one", "A gift to try", null),
                new GiftItem("com.example.other", "Gift Two", "gift_two", "Another gift", null)));
    }

    @Test
    public void rewardedVideoDialogWithoutRewardInfoCostsFiftyCoins() {
        List<Integer> results = new ArrayList<>();
        // No RewardInfo, so the cost falls back to 50 (see the button text); with 49 coins, one
        // short, the buy row is disabled. The callback receives the id of the clicked row.
        CommonDialog dialog = DialogHelper.createRewardedVideoDialog(activity, null, 49, results::add);
        View view = show(dialog);
        assertEquals("My coins : 49", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Remove ads for 50 coins", ((TextView) view.findViewById(R.id.tv_coins_enough)).getText().toString());
        assertFalse(view.findViewById(R.id.layout_coins_enough).isEnabled());

        // Clicking the get-coins row reports its id and also dismisses the dialog, so getDialog is
        // null afterwards.
        view.findViewById(R.id.layout_get_coins).performClick();
        idle();
        assertEquals(Arrays.asList(R.id.layout_get_coins), results);
        assertNull(dialog.getDialog());
    }

    @Test
    public void rewardedVideoDialogTakesTitleAndCostFromRewardInfo() {
        List<Integer> results = new ArrayList<>();
        // The cost comes from the second argument: the button below reads 80 coins.
        RewardInfo rewardInfo = new RewardInfo("No ads for a day", 80, 1);
        // 79 coins is one below the cost of 80, so buying stays disabled. The description starts
        // with the RewardInfo title followed by a blank line.
        View below = show(DialogHelper.createRewardedVideoDialog(activity, rewardInfo, 79, results::add));
        assertTrue(((TextView) below.findViewById(R.id.tv_description)).getText().toString().startsWith("No ads for a day\n\n"));
        assertEquals("Remove ads for 80 coins", ((TextView) below.findViewById(R.id.tv_coins_enough)).getText().toString());
        assertFalse(below.findViewById(R.id.layout_coins_enough).isEnabled());

        // Exactly 80 coins enables the row, so the rule is coins >= cost, not coins > cost.
        CommonDialog atCost = DialogHelper.createRewardedVideoDialog(activity, rewardInfo, 80, results::add);
        View view = show(atCost);
        assertTrue(view.findViewById(R.id.layout_coins_enough).isEnabled());
        view.findViewById(R.id.layout_coins_enough).performClick();
        idle();
        assertEquals(Arrays.asList(R.id.layout_coins_enough), results);
    }

    @Test
    public void rewardedVideoDialogWithoutCallbackOnlyCloses() {
        // 100 coins covers the default cost of 50, so the row is enabled. With a null callback,
        // clicking it leaves the dialog open, and only the close icon dismisses it.
        CommonDialog dialog = DialogHelper.createRewardedVideoDialog(activity, null, 100, null);
        View view = show(dialog);
        view.findViewById(R.id.layout_coins_enough).performClick();
        idle();
        assertTrue(dialog.getDialog().isShowing());
        view.findViewById(R.id.iv_close).performClick();
        idle();
        assertNull(dialog.getDialog());
    }

    @Test
    public void loadingDialogSpinsAndBackReachesCancelCallback() {
        // A one-element array gives the lambda a counter it can change.
        int[] cancelled = {0};
        CommonDialog dialog = DialogHelper.createLoadingDialog(() -> cancelled[0]++);
        dialog.show(activity.getSupportFragmentManager(), "loading");
        idle();
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        // Relies on the layout shape: the dialog's root view is the first child of the content
        // frame, and its first child is the ImageView holding the spinner. Reordering that layout
        // breaks this lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        Animatable spinner = (Animatable) ((ImageView) content.getChildAt(0)).getDrawable();
        // Spinning, as when shown (the host plays an endless animation to its end at once).
        spinner.start();
        // Sends a back key-up and then onBackPressed. The counter must still end at 1, so the pair
        // produces only one cancel callback.
        shown.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shown.onBackPressed();
        // The spinner is already stopped before idling, so stopping it happens inside the back
        // handling itself; the cancel callback and the dismissal need the idle that follows.
        assertFalse(spinner.isRunning());
        idle();
        assertEquals(1, cancelled[0]);
        assertFalse(shown.isShowing());
    }

    @Test
    public void updateDialogOpensStoreForNewPackageAndStaysUp() {
        // With a package name, the positive button opens that package's store page and the dialog
        // stays up. With a null package, it starts nothing and dismisses.
        AlertDialog dialog = DialogHelper.createUpdateDialog(activity, new UpdateResult("Get the new app", "com.example.newapp"));
        dialog.show();
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.example.newapp", nextStarted().getData().toString());
        assertTrue(dialog.isShowing());

        AlertDialog sameApp = DialogHelper.createUpdateDialog(activity, new UpdateResult("Updated", null));
        sameApp.show();
        idle();
        sameApp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(nextStarted());
        assertFalse(sameApp.isShowing());
    }

    @Test
    public void restartUpdateDialogCompletesTheUpdate() {
        List<String> calls = new ArrayList<>();
        // AppUpdateManager is an interface, so a dynamic proxy can record each method name and
        // return null. A call to a method with a primitive return type would throw, because null
        // cannot be unboxed.
        AppUpdateManager manager = (AppUpdateManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppUpdateManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        AlertDialog dialog = DialogHelper.createRestartUpdateDialog(activity, manager);
        dialog.show();
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button makes exactly one call, completeUpdate, and then dismisses the
        // dialog.
        assertEquals(Arrays.asList("completeUpdate"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitGiftDialogInstallsAndExits() {
        DialogHelper.showExitGiftDialog(activity, gifts(), R.style.Promotion_Dialog_RestartUpdate);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gift One", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("A gift to try", ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString());
        RecyclerView grid = dialog.findViewById(R.id.rv_gift);
        // The grid holds both gifts, including the one already featured in the header.
        assertEquals(2, grid.getAdapter().getItemCount());

        dialog.findViewById(R.id.btn_install).performClick();
        // The install button opens the first gift's store page. Its referrer query is URL-encoded
        // and embeds the host app's package name.
        assertEquals("market://details?id=com.example.gift&referrer=utm_source%3Dsampleco_exitad_"
                + activity.getPackageName() + "%26utm_medium%3Dclick_download", nextStarted().getData().toString());

        // Until it is measured and laid out, the RecyclerView creates no view holders, so
        // findViewHolderForAdapterPosition would return null. The width is fixed at 600 and the
        // height left unspecified.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 600, 400);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A tile opens its own gift's page, with the same kind of query after the package id.
        assertTrue(nextStarted().getData().toString().startsWith("market://details?id=com.example.other&"));

        // Exit both dismisses the dialog and finishes the host activity.
        dialog.findViewById(R.id.tv_exit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    /**
     * The preferences and gift list are passed straight through; the newest dialog Robolectric
     * recorded is the rate dialog.
     */
    private Dialog showRateDialog(SharedPreferences prefs, ArrayList<GiftItem> gifts) {
        DialogHelper.showExitRateDialog(activity, prefs, gifts, R.style.Promotion_Dialog_RestartUpdate);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateDialogShowsStarsWhenTheAnimationEnds() throws Exception {
        // A null gift list hides the gift area.
        Dialog dialog = showRateDialog(PreferenceManager.getDefaultSharedPreferences(activity), null);
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_gift).getVisibility());
        LottieAnimationView animation = dialog.findViewById(R.id.animation_view);
        // The animation is parsed on another thread, then runs on the main looper.
        for (int i = 0; i < 200 && animation.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // The animation finishes on frame 44. It is then set to INVISIBLE, which keeps its space
        // in the layout, and the star row is shown in its place.
        assertEquals(44, (int) animation.getFrame());
        assertEquals(View.INVISIBLE, animation.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.group_star).getVisibility());
    }

    @Test
    public void rateDialogRecordsOneToFourStars() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Dialog dialog = showRateDialog(prefs, gifts());
        // Tapping the third star selects stars 1 to 3 but not star 4, and relabels the exit
        // button.
        dialog.findViewById(R.id.iv_3_star).performClick();
        assertTrue(dialog.findViewById(R.id.iv_1_star).isSelected());
        assertTrue(dialog.findViewById(R.id.iv_3_star).isSelected());
        assertFalse(dialog.findViewById(R.id.iv_4_star).isSelected());
        assertEquals("Rate and exit", ((TextView) dialog.findViewById(R.id.tv_exit)).getText().toString());

        // Exiting with 3 stars stores APP_RATE, shows a toast and logs a rate_star event carrying
        // the count. It opens no store page and finishes the activity.
        dialog.findViewById(R.id.tv_exit).performClick();
        assertTrue(prefs.getBoolean("APP_RATE", false));
        assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.contains("rate_star {rate_star_with_anim=3}"));
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogFiveStarsOpenTheRatingPage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Dialog dialog = showRateDialog(prefs, gifts());
        // Five stars send the user to the host app's own store page, and APP_RATE is stored here
        // too.
        dialog.findViewById(R.id.iv_5_star).performClick();
        dialog.findViewById(R.id.tv_exit).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getData().toString());
        assertTrue(prefs.getBoolean("APP_RATE", false));
    }

    @Test
    public void rateDialogExitWithoutStarRecordsNothing() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Exiting without choosing a star writes no preference key and logs no event, but it still
        // finishes the activity.
        Dialog dialog = showRateDialog(prefs, new ArrayList<>());
        dialog.findViewById(R.id.tv_exit).performClick();
        assertFalse(prefs.contains("APP_RATE"));
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").isEmpty());
        assertTrue(activity.isFinishing());
    }
}
