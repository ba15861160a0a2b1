/*
 * Draws the home-screen widget for the recorder's states and wires each button to RecorderService
 * through an "action_type" extra, or the widget body to MainActivity. updateWidget picks the
 * layout: state 3 shows recording controls, and any other value goes to updateStatus, where 1
 * takes the playing branch and 0 and 2 set their own icons and colours. onUpdate redraws with
 * RecorderService.recordState, while app code reaches the same static layout through getInstance.
 * Every PendingIntent has its own request code, so FLAG_UPDATE_CURRENT cannot replace the extras
 * of a different action's intent.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;

/**
 * Widget provider whose layout lives in one static RemoteViews. setTitle starts it afresh, so its
 * actions do not pile up from change to change; the state's own settings follow, and every push
 * sends the whole layout to all widgets of this provider.
 */
public class SoundRecordWidget extends AppWidgetProvider {
    /**
     * Boolean extra, set to true on the MainActivity intent that a tap on the widget body sends.
     */
    public static String enterRecorderExtra = "enter_sound_recorder";
    /**
     * Static, so the framework's per-broadcast instances and the getInstance object all edit one
     * layout; it stays null until setTitle or updateWidget creates it.
     */
    private static RemoteViews sharedViews;
    /**
     * Lazily created object for app code; it is separate from the instances the framework builds
     * for broadcasts.
     */
    private static SoundRecordWidget instance;

    /**
     * The system creates the provider through this no-argument constructor.
     */
    public SoundRecordWidget() {
    }

    public static SoundRecordWidget getInstance() {
        if (instance == null) {
            synchronized (SoundRecordWidget.class) {
                if (instance == null) {
                    instance = new SoundRecordWidget();
                }
            }
        }
        return instance;
    }

    /**
     * Swaps the status row for the level view and points the two buttons at service actions 104
     * and 105, with request codes 2 and 3; other views keep their earlier settings.
     */
    private void showRecordingControls(Context context) {
        sharedViews.setViewVisibility(R.id.play_state, View.GONE);
        sharedViews.setViewVisibility(R.id.temp_title, View.GONE);
        sharedViews.setViewVisibility(R.id.voice_width_ll, View.VISIBLE);
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 104);
        PendingIntent ps = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedViews.setOnClickPendingIntent(R.id.widget_start_pause, ps);

        intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 105);
        ps = PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedViews.setOnClickPendingIntent(R.id.widget_complete, ps);
    }

    /**
     * Enables previous and next with actions 102 and 103, using request codes 6 and 7.
     */
    private void showPlaybackControls(Context context) {
        sharedViews.setImageViewResource(R.id.previous, R.mipmap.widget_previous);
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 102);
        PendingIntent ps = PendingIntent.getService(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedViews.setOnClickPendingIntent(R.id.previous, ps);

        sharedViews.setImageViewResource(R.id.next, R.mipmap.widget_next);
        intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 103);
        ps = PendingIntent.getService(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedViews.setOnClickPendingIntent(R.id.next, ps);
    }

    /**
     * Values other than 0, 1 and 2 only switch row visibility.
     */
    private void updateStatus(Context context, int state) {
        sharedViews.setViewVisibility(R.id.voice_width_ll, View.GONE);
        sharedViews.setViewVisibility(R.id.temp_title, View.GONE);
        sharedViews.setViewVisibility(R.id.play_state, View.VISIBLE);

        if (state == 1) {
            showPlayingState(context);
        } else if (state == 0 || state == 2) {
            switch (state) {
                case 0:
                    sharedViews.setTextColor(R.id.music_name, context.getResources().getColor(R.color.p_50));
                    sharedViews.setViewVisibility(R.id.record_next, View.GONE);
                    sharedViews.setImageViewResource(R.id.next, R.mipmap.widget_none_next);
                    // A null PendingIntent clears the click, so the dimmed arrows do nothing when
                    // tapped.
                    sharedViews.setOnClickPendingIntent(R.id.next, null);
                    sharedViews.setImageViewResource(R.id.previous, R.mipmap.widget_none_previous);
                    sharedViews.setOnClickPendingIntent(R.id.previous, null);
                    sharedViews.setImageViewResource(R.id.play_start_pause, R.mipmap.widget_play_start);
                    break;
                case 2:
                    sharedViews.setTextColor(R.id.music_name, context.getResources().getColor(R.color.p_100));
                    sharedViews.setViewVisibility(R.id.record_next, View.VISIBLE);
                    sharedViews.setImageViewResource(R.id.play_start_pause, R.mipmap.widget_start);
                    // Paused, stop and delete stay in reach as while recording.
                    showPlaybackControls(context);
                // Case 2 falls through into default, which does nothing more.
                default:
                    break;
            }
            // In states 0 and 2 the home button sends action 100 with request code 4; the playing
            // branch instead uses action 101 with code 5 on the same view.
            sharedViews.setImageViewResource(R.id.widget_home, R.mipmap.widget_home);
            Intent intent = new Intent(context, RecorderService.class);
            intent.putExtra("action_type", 100);
            PendingIntent ps = PendingIntent.getService(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sharedViews.setOnClickPendingIntent(R.id.widget_home, ps);
        }
    }

    private void showPlayingState(Context context) {
        sharedViews.setViewVisibility(R.id.record_next, View.GONE);
        sharedViews.setImageViewResource(R.id.play_start_pause, R.mipmap.widget_play_pause);
        sharedViews.setTextColor(R.id.music_name, context.getResources().getColor(R.color.p_100));

        sharedViews.setImageViewResource(R.id.widget_home, R.mipmap.widget_home_pause);
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("action_type", 101);
        PendingIntent ps = PendingIntent.getService(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedViews.setOnClickPendingIntent(R.id.widget_home, ps);

        showPlaybackControls(context);
    }

    /**
     * Starts a fresh layout, which is pushed with only the title set; updateWidget adds the
     * state's settings.
     */
    public void setTitle(Context context, String myTitle) {
        sharedViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        sharedViews.setTextViewText(R.id.music_name, myTitle);
        pushUpdate(context, sharedViews);
    }

    /**
     * Creates the layout if setTitle has not run yet; settings from earlier states stay in it
     * unless this state overwrites them.
     */
    public void updateWidget(Context context, int state) {
        if (sharedViews == null)
            sharedViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        if (state == 3)
            showRecordingControls(context);
        else
            updateStatus(context, state);
        // Attached on every update, so the body stays tappable whichever state was drawn.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(enterRecorderExtra, true);
        PendingIntent pi = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedViews.setOnClickPendingIntent(R.id.root_linear_layout, pi);
        pushUpdate(context, sharedViews);
    }

    /**
     * Sends the full layout to all widgets of this provider's component; failures are printed and
     * otherwise ignored.
     */
    public void pushUpdate(Context context, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        try {
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), remoteViews);
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * The app's own "update_soundrecord_widget" broadcast is consumed here without reaching the
     * superclass, so it triggers no onUpdate; every other action goes through AppWidgetProvider's
     * usual dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals("update_soundrecord_widget")) {
            super.onReceive(context, intent);
        }
    }

    /**
     * Redraws from the service's current recordState, passed straight through as the widget state.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context, RecorderService.recordState);
    }
}
