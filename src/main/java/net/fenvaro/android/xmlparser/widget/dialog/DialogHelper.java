/*
 * Builds or shows the library's dialogs: a coin-based offer to remove ads, a loading spinner, two
 * store-update prompts, and exit dialogs that promote gift apps and collect a star rating. The
 * create methods return a configured dialog and leave showing it to the caller. The two show
 * methods inflate a layout, bind its views, wire one shared click listener and show the dialog
 * themselves. Choices made in the dialogs leave through a caller callback, store pages opened via
 * AppUtils.openInStore, an analytics event and a SharedPreferences flag. The exit dialogs finish
 * the passed activity when their exit text is tapped, so they are meant for the activity's way
 * out.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvaro.android.xmlparser.AppUtils;
import net.fenvaro.android.xmlparser.GiftItem;
import net.fenvaro.android.xmlparser.ImageLoader;
import net.fenvaro.android.xmlparser.gift.GiftAdapter;
import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.loading.ZLoadingDialog;
import net.fenvaro.android.xmlparser.loading.Z_TYPE;
import net.fenvaro.android.xmlparser.reward.RewardInfo;
import net.fenvaro.android.xmlparser.update.UpdateResult;
import net.fenvaro.android.xmlparser.widget.view.MarqueeButton;
import net.fenvaro.promotionsdk.R;

/**
 * Holds no fields and only static methods, so each call builds fresh views and listeners and no
 * dialog state is shared between calls.
 */
public class DialogHelper {

    /**
     * 创建移除广告时的激励视频对话框。
     *
     * @param context  上下文。
     * @param coins    当前金币数。
     * @param callback 点击消除广告按钮时的回调。
     * @return 创建的对话框实例。
     *
     */
    public static CommonDialog createRewardedVideoDialog(Context context, RewardInfo rewardInfo,
                                                         int coins, IntCallback<Integer> callback) {
        final Resources resources = context.getResources();
        final int width;
        final int orientation = resources.getConfiguration().orientation;
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // In landscape the height, the shorter edge, is used, so the dialog keeps about its
        // portrait width instead of spanning the wide side.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = displayMetrics.widthPixels;
        } else {
            width = displayMetrics.heightPixels;
        }
        // A full-screen style with the computed width and wrap-content height; back closes it, an
        // outside tap does not.
        CommonDialog.Builder builder = new CommonDialog.Builder(R.style.Promotion_Dialog_FullScreen);
        builder.setCanceledOnTouchOutside(false);
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setDimAmount(0.5f);
        builder.setWidth(width);
        builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setLayoutRes(R.layout.layout_dialog_rewarded_video);
        // The binder receives the dialog and its inflated view, so all lookups and listeners are
        // set up here; coins and rewardInfo are the values captured when this method ran.
        builder.setViewBinder((dialog, view) -> {
                    AppCompatImageView ivClose = view.findViewById(R.id.iv_close);
                    AppCompatTextView tvTitle = view.findViewById(R.id.tv_title);
                    AppCompatTextView tvDescription = view.findViewById(R.id.tv_description);
                    AppCompatTextView tvCoinsEnough = view.findViewById(R.id.tv_coins_enough);
                    LinearLayout layoutCoinsEnough = view.findViewById(R.id.layout_coins_enough);
                    LinearLayout layoutGetCoins = view.findViewById(R.id.layout_get_coins);

                    // A null rewardInfo means no title line in the description and a fixed cost of
                    // 50 coins.
                    final boolean supportPayCoins = rewardInfo != null;

                    StringBuilder stringBuilder = new StringBuilder();
                    tvTitle.setText(resources.getString(R.string.my_coins) + " : " + coins);
                    if (supportPayCoins) {
                        // With a RewardInfo the description starts with its title and a blank
                        // line, then the three tips separated by blank lines; without one it
                        // starts at the first tip.
                        stringBuilder.append(rewardInfo.getTitle()).append("\n\n");
                    }
                    tvDescription.setText(stringBuilder.append(resources.getString(R.string.remove_ads_tip1))
                            .append("\n\n")
                            .append(resources.getString(R.string.remove_ads_tip2))
                            .append("\n\n")
                            .append(resources.getString(R.string.remove_ads_tip3))
                            .toString());

                    // Example: a RewardInfo costing 20 with coins = 30 shows 20 in the label and
                    // leaves the coin layout enabled.
                    final int coinCost = supportPayCoins ? rewardInfo.getCoinCost() : 50;
                    tvCoinsEnough.setText(resources.getString(R.string.remove_ads_with_coins, coinCost));

                    // Below the coin cost (50 without a RewardInfo) this layout is disabled, so it
                    // delivers no clicks and the callback cannot fire for it.
                    layoutCoinsEnough.setEnabled(coins >= coinCost);


                    // One listener serves all three views: the close icon only dismisses, while
                    // either layout passes its own view id (layout_coins_enough or
                    // layout_get_coins) to callback.onResult and then dismisses. With a null
                    // callback those two taps do nothing and the dialog stays open.
                    View.OnClickListener clickListener = v -> {
                        if (v.getId() == R.id.iv_close) {
                            dialog.dismissAllowingStateLoss();
                        } else if (callback != null) {
                            callback.onResult(v.getId());
                            dialog.dismissAllowingStateLoss();
                        }
                    };
                    ivClose.setOnClickListener(clickListener);
                    layoutCoinsEnough.setOnClickListener(clickListener);
                    layoutGetCoins.setOnClickListener(clickListener);
                });
        return builder.build();
    }

    /**
     * The dialog content comes from the create-dialog callback, which builds a ZLoadingDialog with
     * the star animation, a black spinner and a grey size-16 hint on the context it is given; back
     * may cancel it, outside taps may not, and the caller's callback is handed over as the cancel
     * callback.
     */
    public static CommonDialog createLoadingDialog(final CommonDialog.DialogCancelCallback callback) {
        CommonDialog.Builder builder = new CommonDialog.Builder();
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(false);
        builder.setDimAmount(0.5f);
        builder.setCancelCallback(callback);
        builder.setCreateDialogCallback(context -> new ZLoadingDialog(context)
                        .setLoadingBuilder(Z_TYPE.STAR_LOADING)
                        .setLoadingColor(Color.BLACK)
                        .setHintText(context.getString(R.string.fenvaro_loading))
                        .setHintTextSize(16)
                        .setHintTextColor(Color.GRAY)
                        .create());
        return builder.build();
    }

    /**
     * 创建应用更新对话框。
     *
     * @param context      上下文。
     * @param updateResult 与最新应用的对比结果。
     * @return 创建好的 {@link AlertDialog} 对象。
     */
    public static AlertDialog createUpdateDialog(Context context, UpdateResult updateResult) {
        // Cancelable only when no new package name is given, so while an update target exists
        // neither back nor an outside tap closes it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(TextUtils.isEmpty(updateResult.getNewPackageName()))
                .setTitle(R.string.promotion_tips)
                .setMessage(updateResult.getMessage())
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                })
                .create();
        // Dialog buttons exist only once the dialog is shown, so the real handler is installed
        // from the show listener; replacing the button's own listener also removes the automatic
        // dismiss, so with a package name the tap opens that store page and the dialog stays up,
        // while without one it is dismissed explicitly.
        alertDialog.setOnShowListener(dialog ->
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(v -> {
                            if (!TextUtils.isEmpty(updateResult.getNewPackageName())) {
                                AppUtils.openInStore(context, updateResult.getNewPackageName(), null);
                            } else {
                                alertDialog.dismiss();
                            }

                        }));

        return alertDialog;
    }

    /**
     * 创建应用内更新已完成时的通知对话框。
     *
     * @param context           上下文。
     * @param appUpdateManager  用于更新的管理器实例。
     * @return 创建好的 {@link AlertDialog} 对象。
     */
    public static AlertDialog createRestartUpdateDialog(Context context, AppUpdateManager appUpdateManager) {
        // Inflated without a parent because setView attaches it to the dialog; the lint warning
        // about the null root is suppressed for that reason.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_update, null, false);
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Promotion_Dialog_RestartUpdate)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.restart, (dialog1, which) -> {
                    // Restart calls completeUpdate before dismissing; the close icon below only
                    // dismisses and never calls it.
                    appUpdateManager.completeUpdate();
                    dialog1.dismiss();
                })
                .create();
        view.findViewById(R.id.iv_close).setOnClickListener(v -> alertDialog.dismiss());
        // Returned unshown; the caller decides when to show it.
        return alertDialog;
    }

    /**
     * gifts must hold at least one item, since gifts.get(0) fills the header; the whole list, that
     * item included, fills the grid below. The dialog uses the passed style as its theme and is
     * shown here.
     */
    public static void showExitGiftDialog(Activity activity, ArrayList<GiftItem> gifts, int style) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_exit_gift, null, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_gift);
        ConstraintLayout layoutGift = view.findViewById(R.id.layout_gift);
        MarqueeButton btnInstall = view.findViewById(R.id.btn_install);
        AppCompatTextView tvExit = view.findViewById(R.id.tv_exit);

        final AlertDialog alertDialog = new AlertDialog.Builder(activity, style)
                .setCancelable(true)
                .setView(view)
                .create();

        final GiftItem giftItem = gifts.get(0);
        AppCompatTextView tvTitle = view.findViewById(R.id.tv_title);
        AppCompatTextView tvDescription = view.findViewById(R.id.tv_description);
        AppCompatImageView ivIcon = view.findViewById(R.id.iv_icon);

        GiftConfig.setTitle(tvTitle, GiftConfig.getTitleMap(activity), giftItem.getTitle(), giftItem.getTitle());
        GiftConfig.setDescription(tvDescription, GiftConfig.getDescriptionMap(activity), giftItem.getDescription(), giftItem.getDefaultDescription());

        // loadIcon may return a bitmap at once, which is set directly; otherwise the callback sets
        // the icon later, and a null bitmap at either point leaves the icon unchanged.
        Bitmap bitmap = new ImageLoader().loadIcon(AppUtils.iconCachePath, giftItem, (url, bitmap1) -> {
            if (bitmap1 != null) {
                ivIcon.setImageBitmap(bitmap1);
            }
        });
        if (bitmap != null) {
            ivIcon.setImageBitmap(bitmap);
        }

        recyclerView.setHasFixedSize(true);
        // Three columns with vertical scrolling switched off, so the grid never scrolls inside the
        // dialog.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);

        final GiftAdapter giftAdapter = new GiftAdapter(activity, gifts, R.layout.item_exit_gift);
        // The adapter is attached in a posted runnable, so it is set on a later main-thread pass
        // rather than during this setup; the click listener is registered on the same adapter
        // instance.
        recyclerView.post(() -> recyclerView.setAdapter(giftAdapter));
        // Each grid item opens its own package's store page, with the same referrer text as the
        // header.
        giftAdapter.setOnItemClickListener(clickedGift -> AppUtils.openInStore(activity, clickedGift.getPackageName(), "&referrer=utm_source%3Dsampleco_exitad_" + AppUtils.getReferrerSuffix() + "%26utm_medium%3Dclick_download"));

        // The header area and install button both open the first gift; exit dismisses the dialog
        // before finishing the activity so the dialog window is gone first.
        View.OnClickListener onClickListener = v -> {
            int id = v.getId();
            if (id == R.id.layout_gift || id == R.id.btn_install) {
                AppUtils.openInStore(activity, giftItem.getPackageName(), "&referrer=utm_source%3Dsampleco_exitad_" + AppUtils.getReferrerSuffix() + "%26utm_medium%3Dclick_download");
            } else if (id == R.id.tv_exit) {
                alertDialog.dismiss();
                activity.finish();
            }
        };
        layoutGift.setOnClickListener(onClickListener);
        btnInstall.setOnClickListener(onClickListener);
        tvExit.setOnClickListener(onClickListener);

        // Back and outside taps close only the dialog; only the exit text also finishes the
        // activity.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * 显示在退出时弹出的应用内评分提示对话框。
     *
     * @param activity             上下文。
     * @param sharedPreferences    用于存储应用内评分数据。
     * @param gifts                应用内推广相关联的数据实体列表。
     * @param style                对话框样式。
     */
    public static void showExitRateDialog(Activity activity, SharedPreferences sharedPreferences,
                                          ArrayList<GiftItem> gifts, int style) {
        // Parameter map for the rating event; created once per dialog and written on each exit tap
        // that has a chosen star.
        Map<String, String> map = new HashMap<>();
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_exit_rate, null, false);
        Group groupStar = view.findViewById(R.id.group_star);
        ImageSwitcher imageSwitcher = view.findViewById(R.id.is_star);
        AppCompatImageView ivStar1 = view.findViewById(R.id.iv_1_star);
        AppCompatImageView ivStar2 = view.findViewById(R.id.iv_2_star);
        AppCompatImageView ivStar3 = view.findViewById(R.id.iv_3_star);
        AppCompatImageView ivStar4 = view.findViewById(R.id.iv_4_star);
        AppCompatImageView ivStar5 = view.findViewById(R.id.iv_5_star);
        LottieAnimationView animationView = view.findViewById(R.id.animation_view);
        ConstraintLayout layoutGift = view.findViewById(R.id.layout_gift);
        MarqueeButton btnInstall = view.findViewById(R.id.btn_install);
        AppCompatTextView tvActionText = view.findViewById(R.id.tv_exit);

        layoutGift.setVisibility(gifts == null || gifts.isEmpty() ? View.GONE : View.VISIBLE);

        // Each image the switcher creates fills its frame.
        imageSwitcher.setFactory(() -> {
            AppCompatImageView imageView = new AppCompatImageView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            return imageView;
        });
        // The five-star image is set before the in and out animations are assigned, so it appears
        // without the switch animation; later changes animate.
        imageSwitcher.setImageResource(R.drawable.ic_rating_5_star);
        imageSwitcher.setInAnimation(activity, R.anim.anim_exit_dialog_enter_switch_image);
        imageSwitcher.setOutAnimation(activity, R.anim.anim_exit_dialog_exit_switch_image);

        // List order gives each star its position 0 to 4, which drives selection, the image lookup
        // and the recorded rating.
        List<AppCompatImageView> starViews = new ArrayList<>(Arrays.asList(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5));

        // Maps a star position to its image, e.g. position 2 to ic_rating_3_star.
        SparseIntArray imageRateArray = new SparseIntArray();
        imageRateArray.put(0, R.drawable.ic_rating_1_star);
        imageRateArray.put(1, R.drawable.ic_rating_2_star);
        imageRateArray.put(2, R.drawable.ic_rating_3_star);
        imageRateArray.put(3, R.drawable.ic_rating_4_star);
        imageRateArray.put(4, R.drawable.ic_rating_5_star);

        // When the animation ends, the animation view is hidden and the star group is made
        // visible.
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationView.setVisibility(View.INVISIBLE);
                groupStar.setVisibility(View.VISIBLE);
            }
        });
        // Stays null unless gifts has an element; gift and install taps then do nothing.
        GiftItem giftItem = null;

        // Only a non-empty list fills the gift header from its first item; null and empty lists
        // both keep the area hidden.
        if (gifts == null) {
            layoutGift.setVisibility(View.GONE);
        } else if (!gifts.isEmpty()) {
            layoutGift.setVisibility(View.VISIBLE);
            giftItem = gifts.get(0);
            AppCompatTextView tvTitle = view.findViewById(R.id.tv_title);
            AppCompatTextView tvDescription = view.findViewById(R.id.tv_description);
            AppCompatImageView ivIcon = view.findViewById(R.id.iv_icon);

            GiftConfig.setTitle(tvTitle, GiftConfig.getTitleMap(activity), giftItem.getTitle(), giftItem.getTitle());
            GiftConfig.setDescription(tvDescription, GiftConfig.getDescriptionMap(activity), giftItem.getDescription(), giftItem.getDefaultDescription());

            Bitmap bitmap = new ImageLoader().loadIcon(AppUtils.iconCachePath, giftItem, (url, bitmap1) -> {
                if (bitmap1 != null) {
                    ivIcon.setImageBitmap(bitmap1);
                }
            });
            if (bitmap != null) {
                ivIcon.setImageBitmap(bitmap);
            }
        } else {
            layoutGift.setVisibility(View.GONE);
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(activity, style)
                .setCancelable(true)
                .setView(view)
                .create();

        // Effectively final copy so the click lambda can capture the gift chosen above.
        final GiftItem chosenGift = giftItem;
        View.OnClickListener onClickListener = v -> {
            int id = v.getId();
            if (id == R.id.iv_1_star
                    || id == R.id.iv_2_star
                    || id == R.id.iv_3_star
                    || id == R.id.iv_4_star
                    || id == R.id.iv_5_star) {
                // A star tap during the animation hides and cancels it so the stars respond at
                // once.
                if (animationView.isAnimating()) {
                    animationView.setVisibility(View.INVISIBLE);
                    animationView.cancelAnimation();
                }
                // Selects every star up to the tapped one. Example: tapping ivStar3 gives position
                // 2, stars 0 to 2 become selected, the switcher shows ic_rating_3_star and the
                // action text's tag becomes 2.
                int selectedStarPosition = starViews.indexOf(v);

                for (int i = 0; i < starViews.size(); i++) {
                    AppCompatImageView imageView = starViews.get(i);
                    imageView.setSelected(i <= selectedStarPosition);
                }

                imageSwitcher.setImageResource(imageRateArray.get(selectedStarPosition));
                tvActionText.setText(R.string.rate_and_exit);
                // The tag carries the chosen position to the exit tap and is overwritten by each
                // later star tap.
                tvActionText.setTag(selectedStarPosition);
            } else if (id == R.id.layout_gift || id == R.id.btn_install) {
                if (chosenGift != null) {
                    AppUtils.openInStore(activity, chosenGift.getPackageName(), "&referrer=utm_source%3Dsampleco_exitad_" + AppUtils.getReferrerSuffix() + "%26utm_medium%3Dclick_download");
                }
            } else if (id == R.id.tv_exit) {
                // With no star chosen the tag is null, so the dialog closes and the activity
                // finishes without an event or preference write.
                alertDialog.dismiss();
                if (tvActionText.getTag() != null) {
                    int rate = (int) tvActionText.getTag();
                    // Records the rating counted from one, e.g. position 2 becomes "3".
                    map.put("rate_star_with_anim", rate + 1 + "");
                    MobclickAgent.onEvent(activity, "rate_star", map);

                    // Positions 0 to 3 (one to four stars) show a thank-you toast and store
                    // APP_RATE as true; position 4 (five stars) first opens this app's own store
                    // page, then shows the feedback toast and stores the same flag.
                    if (rate < starViews.size() - 1) {
                        Toast.makeText(activity.getApplicationContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                        sharedPreferences.edit().putBoolean("APP_RATE", true).apply();
                    } else if (rate == starViews.size() - 1) {
                        AppUtils.openInStore(activity, activity.getPackageName(), null);
                        Toast.makeText(activity, R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
                        sharedPreferences.edit().putBoolean("APP_RATE", true).apply();
                    }
                }
                // Runs on every exit tap, rated or not.
                activity.finish();
            }
        };

        ivStar1.setOnClickListener(onClickListener);
        ivStar2.setOnClickListener(onClickListener);
        ivStar3.setOnClickListener(onClickListener);
        ivStar4.setOnClickListener(onClickListener);
        ivStar5.setOnClickListener(onClickListener);
        layoutGift.setOnClickListener(onClickListener);
        btnInstall.setOnClickListener(onClickListener);
        tvActionText.setOnClickListener(onClickListener);

        // Back and outside taps close only the dialog; only the action text also finishes the
        // activity.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
}
