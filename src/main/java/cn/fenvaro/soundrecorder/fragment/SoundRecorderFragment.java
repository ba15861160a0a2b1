/*
 * Drives the recorder screen of the app: it binds to RecorderService, takes the service's
 * SoundRecordPlayer in onServiceConnected and registers itself as that player's listener, so the
 * player's state and error callbacks steer what the screen shows. Commands come in by two routes,
 * on-screen clicks through onClick and ACTION_CONTROL broadcasts through ControlReceiver, and both
 * end in the same start, pause, resume, stop and delete methods. updateUiForState switches the
 * buttons and layouts for the player's state and then restarts three Handler loops (timer digits,
 * playback progress, level meter) that re-post themselves only while their state lasts and do
 * nothing while uiLocked is set. Views are looked up only in bindViews, which first runs after the
 * service connects, so every view field stays null until then and most UI methods check for that.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import base.app.audio.common.ClickUtils;
import base.app.audio.common.RecordStateHolder;
import base.app.audio.common.StorageUtils;
import base.app.audio.common.Widgets;
import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.app.MyApplication;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;
import cn.fenvaro.soundrecorder.view.RecordNameEditText;
import cn.fenvaro.soundrecorder.view.WheelImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the screen's clicks through onClick, and receives the player's error and state callbacks
 * and the activity's back-key call through the two interfaces it implements.
 */
public class SoundRecorderFragment extends Fragment implements View.OnClickListener,
        SoundRecordPlayer.PlaybackListener, MainActivity.ActivityCallback {
    /**
     * Set from the bound service in onServiceConnected. It is static, so it is shared by every
     * instance of this fragment. Code that dereferences it without a null check assumes the
     * service has already connected.
     */
    public static SoundRecordPlayer recordPlayer;
    public MainActivity activity;
    private View rootView;
    private SharedPreferences preferences;
    /**
     * Created in onCreateView and reset at the start of each recording. It supplies the
     * remaining-time, limit-reason and disk-space checks that drive the storage error handling.
     */
    private RecordStateHolder stateHolder;
    /**
     * Built in bindViews. It plays the start cue when playback state begins and the stop cue when
     * a kept recording stops, but only when the sound-effect setting is on.
     */
    private SoundPool soundPool;
    private int startSoundId;
    private int stopSoundId;
    private LinearLayout timeDisplayLayout;
    private LinearLayout levelMeterLayout;
    private LinearLayout playButton;
    private LinearLayout deleteButton;
    private LinearLayout playbackControlButton;
    private ImageView cancelButton;
    private LinearLayout recordButton;
    private ImageView saveButton;
    private ImageView stopButton;
    private ImageView pauseButton;
    private ImageView resumeButton;
    private LinearLayout playbackLayout;
    private TextView timeText;
    private TextView durationText;
    private SeekBar progressSeekBar;
    private WheelImageView wheelMinTens;
    private WheelImageView wheelMinOnes;
    private WheelImageView wheelSecTens;
    private WheelImageView wheelSecOnes;
    private RecordNameEditText nameEditText;
    private String timeFormat;
    /**
     * Peak-hold bar index for the level meter, from 0 to 10. It falls by one on each poll that
     * reads a lower level, and showReadyUi sets it back to 0.
     */
    private int levelValue;
    /**
     * The last discard dialog shown. showDiscardDialog will not open a second one while this one
     * is showing, and the control broadcasts dismiss it before they stop or delete.
     */
    private AlertDialog dialog;
    private RecorderService service;
    /**
     * When true, the three polling runnables skip their work, which ends their re-post loops.
     * Pausing, the idle states and onDestroy set it; the playback state and each recording start
     * clear it.
     */
    private boolean uiLocked;
    private ControlReceiver controlReceiver;
    // 保存录音机状态信息的键
    private static final String SAMPLE_INTERRUPTED_KEY = "sample_interrupted";

    private static final String MAX_FILE_SIZE_KEY = "max_file_size";

    /**
     * Key of the nested bundle that onSaveInstanceState writes and restoreState reads; the two
     * keys above are entries inside that nested bundle.
     */
    private static final String RECORDER_STATE_KEY = "recorder_state";

    /**
     * applyIntentType rewrites this value. The two wildcard types are replaced before that method
     * returns, except when it finishes the activity because the intent type is not accepted.
     */
    public String mimeType = "audio/*";

    /**
     * saveRecording derives this from mimeType before each new recording. If mimeType is none of
     * the three known types, the previous value stays.
     */
    private String extension = ".amr";

    /**
     * Set by the storage checks. When it is set and no message is attached, updateUiForState shows
     * a generic toast. Entering state 1001 or 1, or any storage mount broadcast, clears it.
     */
    private boolean hasError = false;

    private String errorMessage = null;


    private long maxFileSize = -1;        // maximum file size is set by the intent

    /**
     * Set by a pause and cleared by resume, delete and discard. When nothing was recorded,
     * updateUiAfterStop writes it into the isDeleteRecord preference as the opposite value.
     */
    private boolean resumable;

    /**
     * Bound to the thread that constructs the fragment. onDestroy sets it to null, and after that
     * the posting paths that check for null stop posting.
     */
    private Handler handler = new Handler();

    /**
     * One tick of the timer loop. updateTimerView re-posts this task every 10 ms while the player
     * is in state 1 or 1001.
     */
    private Runnable updateTimerTask = new Runnable() {
        public void run() {
            if (!uiLocked) {
                updateTimerView();
            }
        }
    };
    /**
     * One tick of the playback-progress loop. updatePlaybackProgress re-posts it every 10 ms only
     * while the state is 1001.
     */
    private Runnable updatePlayTask = new Runnable() {
        public void run() {
            if (!uiLocked) {
                updatePlaybackProgress();
            }
        }
    };
    /**
     * One tick of the level-meter loop. updateLevelMeter re-posts it every 100 ms only while the
     * meter is visible and the state is 1.
     */
    private Runnable updateLevelTask = new Runnable() {
        public void run() {
            if (!uiLocked) {
                updateLevelMeter();
            }
        }
    };

    /**
     * Created once by registerMediaReceiver. onDestroy unregisters it and sets it back to null.
     */
    private BroadcastReceiver mediaReceiver = null;


    /**
     * Maps the seek bar's 0 to 10000 range, set in bindViews, onto the recording's length. While
     * the user drags, it spins the wheels in the direction of the drag. When the drag ends,
     * playback restarts from the spot where the thumb was released.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // startProgress is the anchor for telling drag direction. tracking records whether the
        // current drag has already started the wheels. forward is the direction the wheels are
        // spinning now.
        private int startProgress = 0;
        private boolean tracking = false;
        private boolean forward = true;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {

            // Multiplies before dividing so that integer math keeps the seconds. For example, a 90
            // s recording at progress 2500 gives 90*2500/10000 = 22, shown as 0 minutes and 22
            // seconds. The product stays within int for recordings shorter than about 214,000 s.
            int time = recordPlayer.getRecordedSeconds() * progress / 10000;

            timeText.setText(String.format(timeFormat, time / 60, time % 60));
            if (fromuser) {
                // The first user change after a touch anchors at the current position and starts
                // the wheels forward.
                if (!tracking) {
                    startProgress = progress;
                    forward = true;
                    startWheelsForward();
                    tracking = true;
                }
                // A 500-unit band, 5% of the bar, keeps small jitter from flipping the wheels. For
                // example, with the anchor at 3000, moving to 3400 changes nothing, while moving
                // to 2400 (below 2500) re-anchors at 2400 and spins the wheels in reverse. The
                // wheels only restart when the direction really changes.
                if (progress >= startProgress + 500) {
                    startProgress = progress;
                    if (!forward) {
                        forward = true;
                        stopWheels();
                        startWheelsForward();
                    }
                } else if (progress < startProgress - 500) {
                    startProgress = progress;
                    if (forward) {
                        forward = false;
                        stopWheels();
                        startWheelsReverse();
                    }
                }
                // Redraws the large digit timer for the dragged fraction, for example 4200 becomes
                // 0.42 of the length.
                showProgress((float) progress / 10000.0f);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // Playback is paused for the whole drag so that the loop in updatePlaybackProgress
            // does not fight the thumb.
            recordPlayer.pausePlayback(false);
            // Clearing this makes the next user change re-anchor and start the wheels again.
            tracking = false;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Playback resumes only when the record button is hidden, which is the playback layout
            // of state 1001. On any other screen the drag just ends.
            if (recordButton.getVisibility() != View.GONE) {
                return;
            }

            stopWheels();
            // Resumes from the released fraction, so progress 5000 restarts at 0.5 of the
            // recording.
            recordPlayer.startPlayback(renamed, seekBar.getProgress() / 10000.0f);
        }
    };
    private boolean renamed;

    /**
     * Registers only when no receiver exists yet. Any eject, unmount or mount of storage clears
     * the error flag, resets the player, picks a fresh default name and redraws the screen.
     */
    private void registerMediaReceiver() {
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    hasError = false;
                    if (null != recordPlayer) {
                        recordPlayer.reset();
                    }
                    updateFileName();
                    updateUiForState(false);
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Storage mount broadcasts carry a file: URI, and a filter with actions but no data
            // scheme would not match intents that carry data.
            iFilter.addDataScheme("file");
            activity.registerReceiver(mediaReceiver, iFilter);
        }
    }

    /**
     * Acts only once the state holder reports no remaining time. It picks a message string
     * according to the limit reason; any other reason leaves the message null, which makes
     * updateUiForState fall back to the generic error toast. It then stops the player.
     */
    private void reportStorageError() {
        if (stateHolder.remainingTime() <= 0) {
            this.hasError = true;
            switch (stateHolder.limitReason()) {
                case RecordStateHolder.SIZE_LIMIT:
                    errorMessage = MyApplication.getAppContext().getResources().getString(2131821700);
                    break;
                case RecordStateHolder.DISK_SPACE:
                    errorMessage = MyApplication.getAppContext().getResources().getString(2131821849);
                    break;
                default:
                    errorMessage = null;
                    break;
            }
            if (recordPlayer != null) {
                recordPlayer.stopAll();
            }
        }
    }

    /**
     * Receives ACTION_CONTROL broadcasts. It is registered as not exported in onCreateView. An
     * error_code extra is passed straight to the player; otherwise the is_change_ui code picks an
     * action that mirrors one of the on-screen buttons. Most codes ignore repeats that come within
     * 500 ms.
     */
    private class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("error_code")) {
                int error = intent.getIntExtra("error_code", 0);
                recordPlayer.notifyError(error);
            } else if (intent.hasExtra("is_change_ui")) {
                int isChangeui = intent.getIntExtra("is_change_ui", 0);
                switch (isChangeui) {
                    case 100: // 录音

                        // Record command. If a permission is still missing, it asks for it and
                        // does nothing else now. With the service idle (recordState 0) it resets a
                        // player that is still in playback state 1001 and starts a new take; with
                        // any other recordState it resumes instead.
                        if (!ClickUtils.isFastClick(500)) {
                            if (requestMissingPermissions(getActivity(), MainActivity.PERMISSIONS, 1)) {
                                if (RecorderService.recordState == 0) {
                                    if (recordPlayer.getPlayState() == 1001) {
                                        renamed = false;
                                        recordPlayer.reset();
                                    }
                                    // The start runs 100 ms later through saveRecording(true),
                                    // which replaces a clashing file name without asking, unlike
                                    // the record button.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            saveRecording(true);
                                        }
                                    }, 100);
                                } else {

                                    onResumeClicked();
                                }
                            }
                        }


                        break;
                    case 101: // 暂停
                        if (!ClickUtils.isFastClick(500)) {
                            onPauseClicked();
                        }
                        break;
                    case 102: //停止

                        if (!ClickUtils.isFastClick(500)) {
                           // Stop command. It closes any open discard dialog, resets the player
                           // and the name through onStopClicked, stops recording and shows the
                           // menu again.
                           if (dialog!=null){
                               dialog.dismiss();
                           }

                            onStopClicked();
                            recordPlayer.stopRecording();
                            resetUi();
                            if (activity.getMenuView() != null) {
                                activity.getMenuView().setVisibility(View.VISIBLE);
                            }

                        }
                        break;
                    case 103: //删除
                        if (!ClickUtils.isFastClick(500)) {
                            showDiscardDialog(true);
                        }
                        break;
                    case 104:
                        if (dialog!=null){
                            dialog.dismiss();
                        }
                        // Keep, as the dialog's Cancel: the recording stays paused.
                        recordPlayer.pauseRecorder();
                        break;
                    // Forced delete. It repeats the confirmed-delete steps that onDeleteConfirmed
                    // takes for a recording, without asking: it flags isDeleteRecord, stops
                    // recording, clears rename and resume, asks the activity to refresh, resets
                    // the screen and enables the files tab.
                    case 105: //强制删除
                        if (!ClickUtils.isFastClick(500)) {

                            if (dialog!=null){
                                dialog.dismiss();
                            }

                            if (preferences == null && getActivity() != null) {
                                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            }
                            if (preferences != null) {
                                preferences.edit().putBoolean("isDeleteRecord", true).apply();
                            }
                            recordPlayer.stopRecording();
                            renamed = false;
                            resumable = false;
                            activity.setNeedRefresh(true);
                            resetUi();
                            if (activity.getMenuView() != null) {
                                activity.getMenuView().setVisibility(View.VISIBLE);
                            }
                            if (activity.getTabContainer() != null) {
                                View pagerTab = Widgets.getTab(activity.getTabContainer(), 1);
                                if (null != pagerTab) {
                                    pagerTab.setEnabled(true);
                                }
                            }
                            Toast.makeText(activity, getString(2131821668), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Only moves the name field to a free name when the current one already exists
                    // on disk.
                    case 4:
                        updateFileNameForExisting();
                        break;
                }
            }
        }
    }

    /**
     * Maps the record type to an extension, with .amr for any other type, and lets the name field
     * build its default name from the player's sample path. Nothing happens before the views are
     * bound or the player is available.
     */
    private void updateFileName() {
        String ext;
        boolean isAMR = "audio/amr".equals(mimeType);
        if (isAMR) {
            ext = ".amr";
        } else if ("audio/3gpp".equals(mimeType)) {
            ext = ".3gpp";
        } else if ("audio/mp3".equals(mimeType)) {
            ext = ".mp3";
        } else {
            ext = ".amr";
        }

        if (nameEditText != null && recordPlayer != null) {
            nameEditText.initFileName(recordPlayer.getSamplePath(), ext);
        }
    }

    /**
     * Formats the player's elapsed seconds as minutes and seconds, for example 125 s becomes 2 and
     * 5. It rebuilds one digit image per character on every tick, and while recording (state 1) it
     * checks the storage limits. It re-posts itself every 10 ms in states 1 and 1001.
     */
    private void updateTimerView() {
        if (recordPlayer == null) {
            return;
        }
        int playState = recordPlayer.getPlayState();

        boolean ongoing = (playState == 1 || playState == 1001);
        long time = recordPlayer.getElapsedSeconds();

        if (timeFormat == null) {
            return;
        }

        String timeStr = String.format(timeFormat, time / 60, time % 60);

        // The same time string is handed to StorageUtils, so that class sees the time shown on
        // screen.
        StorageUtils.setCurrentTime(timeStr);

        if (timeDisplayLayout != null) {
            timeDisplayLayout.removeAllViews();
            if (timeStr.length() != 0) {
                for (int i = 0; i < timeStr.length(); i++) {
                    ImageView digitImage = createDigitView(timeStr.charAt(i));
                    timeDisplayLayout.addView(digitImage);
                }
            }
        }

        if (playState == 1) {
            reportStorageError();
        }

        if (ongoing && handler != null) {
            handler.postDelayed(updateTimerTask, 10);
        }
    }

    /**
     * Formats the digit the same way String.format formats the timer, in the same default locale,
     * so the character comparisons in createDigitView match what the timer string contains.
     */
    private char digitChar(int digit) {
        return String.format("%d", digit).charAt(0);
    }

    /**
     * Returns a wrap-content image for one timer character. The digits 0 to 9 and the colon each
     * get their own drawable; any other character gets an image view with no image.
     */
    private ImageView createDigitView(char c) {
        ImageView imageView = new ImageView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (c == digitChar(0)) {
            imageView.setImageResource(2131231020);
        } else if (c == digitChar(1)) {
            imageView.setImageResource(2131231021);
        } else if (c == digitChar(2)) {
            imageView.setImageResource(2131231022);
        } else if (c == digitChar(3)) {
            imageView.setImageResource(2131231023);
        } else if (c == digitChar(4)) {
            imageView.setImageResource(2131231024);
        } else if (c == digitChar(5)) {
            imageView.setImageResource(2131231025);
        } else if (c == digitChar(6)) {
            imageView.setImageResource(2131231026);
        } else if (c == digitChar(7)) {
            imageView.setImageResource(2131231027);
        } else if (c == digitChar(8)) {
            imageView.setImageResource(2131231028);
        } else if (c == digitChar(9)) {
            imageView.setImageResource(2131231029);
        } else if (c == ':') {
            imageView.setImageResource(2131230886);
        }
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }


    /**
     * Scales the recorder's amplitude onto 11 bars and keeps a peak marker that falls one step per
     * poll. It re-posts itself every 100 ms while recording with the meter visible. When the meter
     * is visible but the state is not 1, the bars and the peak are cleared.
     */
    private void updateLevelMeter() {
        boolean[] levels = new boolean[11];
        if (levelMeterLayout != null) {
            if (levelMeterLayout.getVisibility() == View.VISIBLE && recordPlayer.getPlayState() == 1) {
                // 更新最大振幅
                int newLevel = recordPlayer.getMaxAmplitude() * 11 / 32768;
                if (newLevel >= 11) {
                    newLevel = 10; //防止index越界
                }
                // Peak hold: a louder reading lifts the marker at once, while a quieter one lowers
                // it by one per 100 ms poll.
                if (newLevel >= levelValue) {
                    levelValue = newLevel;
                } else if (levelValue > 0) {
                    levelValue--;
                }

                // Bars 0 up to the current level are lit, plus the single bar at the peak. For
                // example, with the peak at 8 and a new level of 3, the peak drops to 7 and bars 0
                // to 3 and bar 7 are lit.
                for (int i = 0; i < 11; i++) {
                    if (i <= newLevel) {
                        levels[i] = true;
                    } else if (i == levelValue) {
                        levels[i] = true;
                    } else {
                        levels[i] = false;
                    }
                }

                handler.postDelayed(updateLevelTask, 100);
            } else if (levelMeterLayout.getVisibility() == View.VISIBLE) {
                levelValue = 0;
                for (int i = 0; i < 11; i++) {
                    levels[i] = false;
                }
            }

            // All 11 bar views are rebuilt on each call, each with the same background, and lit
            // bars also get an image. When the meter is not visible, nothing is drawn.
            if (levelMeterLayout.getVisibility() == View.VISIBLE) {
                levelMeterLayout.removeAllViews();
                for (int i = 0; i < 11; i++) {
                    boolean isMaxLevelValue = levels[i];
                    ImageView levelImageView = new ImageView(activity);
                    levelImageView.setBackgroundResource(2131230841);
                    if (isMaxLevelValue) {
                        levelImageView.setImageResource(2131230985);
                    }
                    levelImageView.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    levelMeterLayout.addView(levelImageView);
                }
            }
        }
    }


    /**
     * Gathers the permissions that are not yet granted. If any are missing, it requests them with
     * the given code and returns false, so the caller drops the current action and the answer
     * arrives in onRequestPermissionsResult. An empty or fully granted list returns true.
     */
    private boolean requestMissingPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> requestPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission);
            }
        }

        if (!requestPermissions.isEmpty()) {
            String[] permissionArray = new String[requestPermissions.size()];

            for (int i = 0; i < requestPermissions.size(); i++) {
                permissionArray[i] = requestPermissions.get(i);
            }

            ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
            return false;
        }
        return true;
    }


    /**
     * 给定的字符序列是否含有空白字符
     **/
    public static boolean containsWhitespace(CharSequence str) {
        // \s matches any whitespace character, so a single space or tab is enough for find to
        // succeed.
        Pattern p = Pattern.compile("\\s+");
        Matcher m = p.matcher(str);
        return m.find();
    }


    /**
     * Called by the name field when the user changes the name. An empty or null name is ignored,
     * and spaces are removed, so "my note" becomes "mynote".
     */
    private void renameRecording(String newName) {

        if (!TextUtils.isEmpty(newName)) {
            if (containsWhitespace(newName)) {
                newName = newName.replaceAll(" ", "");
            }

            if (recordPlayer != null) {
                if (recordPlayer.getSampleFile() == null || recordPlayer.getSampleFile().getName() == null) {
                    return;
                }
                // The current base name is the text before the first dot. For example, "Take1.amr"
                // splits into "Take1" and "amr", and renaming to "Take1" does nothing. A file name
                // without a dot is skipped.
                String[] split = recordPlayer.getSampleFile().getName().split("\\.");
                if (null != split && split.length > 1 && !split[0].equals(newName)) {
                    activity.setNeedRefresh(true);
                    recordPlayer.renameSample(newName);
                    // After the rename, the service's path and the renamed flag both point later
                    // playback and duration probes at the renamed sample file.
                    RecorderService.setRecordingPath(recordPlayer.getSampleFile().getAbsolutePath());
                    renamed = true;
                }
            }
        }
    }

    /**
     * Idle spin of the four wheels, used while recording or playing. Only the first wheel is
     * checked for null because bindViews binds all four together.
     */
    private void startWheelsIdle() {
        if (wheelMinTens != null) {
            wheelMinTens.startSpin(11000, true);
            wheelMinOnes.startSpin(11000, true);
            wheelSecTens.startSpin(900, true);
            wheelSecOnes.startSpin(900, true);
        }
    }


    /**
     * Steps the four wheels back. stopWheelsAndReset runs it after stopping them when a kept
     * recording ends normally.
     */
    private void resetWheels() {
        if (wheelMinTens != null) {
            wheelMinTens.spinSteps(100, false, 4);
            wheelMinOnes.spinSteps(100, false, 4);
            wheelSecTens.spinSteps(200, false, 2);
            wheelSecOnes.spinSteps(200, false, 2);
        }
    }


    private void stopWheelsAndReset() {
        stopWheels();
        resetWheels();
    }


    /**
     * Deletes the player's sample file if it exists; the result of the delete is not used.
     */
    public void deleteCurrentFile() {
        if (recordPlayer != null && recordPlayer.getSampleFile() != null) {
            if (recordPlayer.getSampleFile().exists()) {
                recordPlayer.getSampleFile().delete();
            }
        }
    }

    private void startWheelsReverse() {
        if (wheelMinTens != null) {
            wheelMinTens.startSpin(300, false);
            wheelMinOnes.startSpin(300, false);
            wheelSecTens.startSpin(200, false);
            wheelSecOnes.startSpin(200, false);
        }
    }

    private void startWheelsForward() {
        if (wheelMinTens != null) {
            wheelMinTens.startSpin(300, true);
            wheelMinOnes.startSpin(300, true);
            wheelSecTens.startSpin(200, true);
            wheelSecOnes.startSpin(200, true);
        }
    }


    /**
     * 保存录音
     */
    private void saveRecording(boolean fromBroadcast) {
        if ("audio/amr".equals(mimeType)) {
            extension = ".amr";
        } else if ("audio/3gpp".equals(mimeType)) {
            extension = ".3gpp";
        } else if ("audio/mp3".equals(mimeType)) {
            extension = ".mp3";
        }
        boolean isExist = StorageUtils.isFileExists(nameEditText.getText().toString(), extension);
        if (isExist) {
            if (fromBroadcast) {
                if (nameEditText != null) {
                    nameEditText.setText(nameEditText.nextFileName(getString(2131821666), extension));
                }
            } else if (nameEditText != null) {
                nameEditText.setText(nameEditText.nextFileName(getString(2131821666), extension));
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(getString(2131821678)).setPositiveButton(2131821765, null).create().show();
                return;
            }
        }

        if (nameEditText != null) {
            nameEditText.clearFocus();
        }
        // Passing true makes startRecording store the chosen extension in StorageUtils, which
        // resume does not do.
        startRecording(true);
    }

    /**
     * 显示进度
     *
     * @param progress
     */
    private void showProgress(float progress) {
        long elapsedSeconds = (long) (progress * recordPlayer.getRecordedSeconds());
        String timeStr = String.format(timeFormat, elapsedSeconds / 60, elapsedSeconds % 60);

        timeDisplayLayout.removeAllViews();
        if (timeStr.length() != 0) {
            for (int i = 0; i < timeStr.length(); i++) {
                ImageView digitImage = createDigitView(timeStr.charAt(i));
                timeDisplayLayout.addView(digitImage);
            }
        }
    }


    /**
     * 开始录音
     */
    private void startRecording(boolean isCheckPermission) {

        if (isCheckPermission) {
            StorageUtils.setExtension(extension);
        }

        uiLocked = false;
        if (activity.getMenuView() != null) {
            activity.getMenuView().setVisibility(View.GONE);
        }
        activity.onRecordStart();

        if (preferences == null && getActivity() != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        // 开始录音设置false
        preferences.edit().putBoolean("isDeleteRecord", false).apply();

        showReadyUi();

        // Clears the earlier take's limits before the new storage checks read them.
        stateHolder.reset();


        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            this.hasError = true;
            errorMessage = getResources().getString(2131821691);
            updateUiForState(false);
        } else if (!stateHolder.hasDiskSpace()) {
            this.hasError = true;
            errorMessage = getResources().getString(2131821849);
            updateUiForState(false);
        } else {
            pauseMusicPlayer();


            // The high-quality setting chooses AMR wideband over narrowband. The state holder gets
            // 16384 as its bit rate for AMR and 163840 for the other two types.
            boolean isHighQuality = SettingFragment.isHighQualityEnabled(activity);
            if ("audio/amr".equals(mimeType)) {
                stateHolder.setBitRate(16384);

                int fileType;
                if(isHighQuality) {
                    fileType = MediaRecorder.OutputFormat.AMR_WB;
                } else {
                    fileType = MediaRecorder.OutputFormat.AMR_NB;
                }
                recordPlayer.startRecording(fileType, nameEditText.getText().toString(), extension, isHighQuality, maxFileSize);
            } else if ("audio/3gpp".equals(mimeType)) {
                // On this one device model, 3gpp recording always runs with high quality turned
                // off.
                if (android.os.Build.MODEL.equals("HTC HD2")) {
                    isHighQuality = false;
                }
                stateHolder.setBitRate(163840);
                recordPlayer.startRecording(MediaRecorder.OutputFormat.THREE_GPP, nameEditText.getText().toString(), extension, isHighQuality, maxFileSize);
            } else if ("audio/mp3".equals(mimeType)) {
                stateHolder.setBitRate(163840);
                // audio/mp3 records in the MPEG_4 output format, while the file keeps the .mp3
                // extension chosen in saveRecording.
                recordPlayer.startRecording(MediaRecorder.OutputFormat.MPEG_4, nameEditText.getText().toString(), extension, isHighQuality, maxFileSize);
            }

            // A size limit is applied only when the launching intent supplied EXTRA_MAX_BYTES; -1
            // means no limit.
            if (maxFileSize != -1) {
                stateHolder.setFileSizeLimit(recordPlayer.getSampleFile(), maxFileSize);

            }
        }
    }


    /**
     * 停止转轮动画
     */
    private void stopWheels() {
        if (wheelMinTens != null) {
            wheelMinTens.stopAnimation();
            wheelMinOnes.stopAnimation();
            wheelSecTens.stopAnimation();
            wheelSecOnes.stopAnimation();
        }
    }

    /**
     * Sends the music-service pause command broadcast, so music players that listen for that
     * action stop before recording starts.
     */
    private void pauseMusicPlayer() {
        Intent iPlayerService = new Intent("com.android.music.musicservicecommand");
        iPlayerService.putExtra("command", "pause");
        activity.sendBroadcast(iPlayerService);
    }


    /**
     * 更新播放进度时间
     */
    private void updatePlaybackProgress() {
        if (recordPlayer != null && null != timeFormat) {
            int playState = recordPlayer.getPlayState();
            if (playState == 1001) {
                if (progressSeekBar != null) {
                    progressSeekBar.setProgress((int) (recordPlayer.getPlayProgress() * 10000));
                }
                long elapsedSecond = recordPlayer.getElapsedSeconds();
                String timeStr = String.format(timeFormat, elapsedSecond / 60, elapsedSecond % 60);
                if (timeStr != null && timeText != null) {
                    timeText.setText(timeStr);
                }
                if (handler != null) {
                    handler.postDelayed(updatePlayTask, 10);
                }
            }
        }
    }

    /**
     * Redraws the screen for the player's state. State 1001 shows the playback layout. States 0,
     * 1002 and 1003 show either the fresh record screen, when nothing is recorded, or the
     * kept-recording screen with its duration. Other states only get the three refresh calls at
     * the end. dueToStorage skips the stop sound and wheel reset.
     */
    public void updateUiForState(boolean dueToStorage) {
        if (recordPlayer != null) {
            switch (recordPlayer.getPlayState()) {
                case 1001:
                    uiLocked = false;
                    if (stopButton != null) {
                        stopButton.setEnabled(false);
                        stopButton.setVisibility(View.VISIBLE);
                    }
                    if (recordButton != null) {
                        recordButton.setVisibility(View.GONE);
                    }
                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.GONE);
                    }


                    if (playButton != null) {
                        playButton.setVisibility(View.GONE);
                    }

                    if (playbackControlButton != null) {
                        playbackControlButton.setVisibility(View.VISIBLE);
                        playbackControlButton.requestFocus();
                    }
                    if (cancelButton != null) {
                        cancelButton.setEnabled(false);
                    }
                    if (levelMeterLayout != null) {
                        levelMeterLayout.setVisibility(View.GONE);
                    }
                    if (playbackLayout != null) {
                        playbackLayout.setVisibility(View.VISIBLE);
                    }

                    if (nameEditText != null) {
                        nameEditText.clearFocus();
                        nameEditText.setEnabled(false);
                    }

                    // The start cue plays on each redraw that finds the player in playback state
                    // 1001.
                    if (SettingFragment.isSoundEffectEnabled(activity) && soundPool != null) {
                        soundPool.play(startSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }

                    startWheelsIdle();
                    break;
                case 0:
                case 1002:
                case 1003:
                    // The lock only stops the re-posted loops. The three refresh methods at the
                    // end are still called directly.
                    uiLocked = true;
                    // No recording runs: the menu and the files page are in reach again.
                    if (activity.getMenuView() != null) {
                        activity.getMenuView().setVisibility(View.VISIBLE);
                        Widgets.getTab(activity.getTabContainer(), 1).setEnabled(true);
                    }
                    // With nothing recorded, the screen returns to the record button with the
                    // level meter, and the stop button is left enabled.
                    if (recordPlayer.getRecordedSeconds() == 0) {
                        resetUi();

                        if (stopButton != null) {
                            stopButton.setEnabled(true);
                            stopButton.setVisibility(View.VISIBLE);
                        }

                        if (playButton != null) {
                            playButton.setVisibility(View.GONE);
                        }
                        if (deleteButton != null) {
                            deleteButton.setVisibility(View.GONE);
                        }
                        if (playbackControlButton != null) {
                            playbackControlButton.setVisibility(View.GONE);
                        }
                        if (recordButton != null) {
                            recordButton.setVisibility(View.VISIBLE);
                            recordButton.requestFocus();
                        }
                        if (saveButton != null) {
                            saveButton.setVisibility(View.GONE);
                            saveButton.setEnabled(false);
                        }
                        // Nothing is kept: the X would delete the service's last kept file.
                        if (cancelButton != null) {
                            cancelButton.setVisibility(View.GONE);
                        }
                        if (levelMeterLayout != null) {
                            levelMeterLayout.setVisibility(View.VISIBLE);
                        }
                        if (playbackLayout != null) {
                            playbackLayout.setVisibility(View.GONE);
                        }
                    } else {


                        if (resumeButton != null) {
                            resumeButton.setVisibility(View.GONE);
                        }

                        if (pauseButton != null) {
                            pauseButton.setVisibility(View.GONE);
                        }
                        if (stopButton != null) {
                            stopButton.setEnabled(true);
                            stopButton.setVisibility(View.VISIBLE);
                        }
                        if (recordButton != null) {
                            recordButton.setVisibility(View.GONE);
                        }
                        if (deleteButton != null) {
                            deleteButton.setVisibility(View.GONE);
                        }
                        if (playbackControlButton != null) {

                            playbackControlButton.setVisibility(View.GONE);
                            playbackControlButton.requestFocus();
                        }
                        if (playButton != null) {
                            playButton.setVisibility(View.VISIBLE);
                        }
                        if (saveButton != null) {
                            saveButton.setVisibility(View.GONE);
                            saveButton.setEnabled(false);
                        }
                        if (cancelButton != null) {
                            cancelButton.setVisibility(View.VISIBLE);
                            cancelButton.setEnabled(true);
                        }
                        if (levelMeterLayout != null) {
                            levelMeterLayout.setVisibility(View.GONE);
                        }
                        if (playbackLayout != null) {
                            playbackLayout.setVisibility(View.VISIBLE);
                        }

                        if (timeText != null) {
                            timeText.setText(String.format(timeFormat, 0, 0));
                        }
                        // Out of playback the kept recording may be renamed from the name field.
                        if (nameEditText != null) {
                            nameEditText.setEnabled(true);
                        }


                        // A throwaway MediaPlayer reads the kept file's length: the service's path
                        // normally, or the player's sample file after a rename. The length in ms
                        // is divided by 1000, so 83500 ms becomes 83 s, shown as 1 and 23.
                        MediaPlayer mediaPlayer = new MediaPlayer();


                        // This return, and the one below, leave the whole method. The sound, wheel
                        // and toast steps and the three refresh calls are then skipped for this
                        // redraw.
                        if (RecorderService.getRecordingPath() == null) {
                            mediaPlayer.release();
                            return;
                        }

                        // An unreadable file shows a length of 0.
                        int duration = 0;
                        try {
                            if (!renamed) {
                                mediaPlayer.setDataSource(RecorderService.getRecordingPath());
                            } else {
                                if (recordPlayer == null || recordPlayer.getSampleFile() == null) {
                                    mediaPlayer.release();
                                    return;
                                }

                                mediaPlayer.setDataSource(recordPlayer.getSampleFile().getAbsolutePath());
                            }
                            mediaPlayer.prepare();
                            duration = (mediaPlayer.getDuration()) / 1000;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mediaPlayer.release();
                        String durationStr = String.format(timeFormat, duration / 60, duration % 60);
                        if (durationText != null) {
                            durationText.setText(durationStr);
                        }
                    }

                    // State 1002 only stops the wheels and plays the stop cue. States 0 and 1003
                    // also rewind the seek bar and, unless the stop came from storage, reset the
                    // wheels.
                    if (recordPlayer.getRecordedSeconds() > 0) {
                        if (recordPlayer.getPlayState() == 1002) {
                            stopWheels();
                            if (activity != null && SettingFragment.isSoundEffectEnabled(activity) && soundPool != null) {
                                soundPool.play(stopSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                            }
                        } else {
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }

                            if (!dueToStorage) {
                                if (activity != null && SettingFragment.isSoundEffectEnabled(activity) && soundPool != null) {
                                    soundPool.play(stopSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                }
                                stopWheelsAndReset();
                            } else {
                                stopWheels();
                            }
                        }
                    } else {
                        stopWheels();
                    }


                    // With an error flagged but no message, the generic toast is shown. Any
                    // message that is set is shown whether or not the flag is set.
                    if (hasError && errorMessage == null) {
                        Toast.makeText(activity, 2131821818, Toast.LENGTH_SHORT).show();
                    }

                    if (errorMessage != null) {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            // These restart whichever polling loop matches the new state.
            updateTimerView();
            updatePlaybackProgress();
            updateLevelMeter();
        }
    }

    /**
     * 删除录音的化，回退到录音状态
     */
    public void updateUiAfterStop(boolean dueToStorage) {
        if (recordPlayer.getRecordedSeconds() == 0) {

            if (preferences == null && getActivity() != null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }

            if (!resumable) {
                if (preferences != null) {
                    preferences.edit().putBoolean("isDeleteRecord", true).apply();
                }
            } else {
                if (preferences != null) {
                    preferences.edit().putBoolean("isDeleteRecord", false).apply();

                }
            }

            if (stopButton != null) {
                stopButton.setEnabled(false);
                stopButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }

            if (resumeButton != null) {
                resumeButton.setVisibility(View.GONE);
            }

            if (recordButton != null) {
                recordButton.setVisibility(View.VISIBLE);
            }

            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (playbackControlButton != null) {
                playbackControlButton.setVisibility(View.GONE);
            }

            if (saveButton != null) {
                saveButton.setEnabled(false);
            }

            if (levelMeterLayout != null) {
                levelMeterLayout.setVisibility(View.VISIBLE);
            }

            if (playbackLayout != null) {
                playbackLayout.setVisibility(View.GONE);
            }


        } else {
            // The playback layout and the duration probe run 300 ms later, while the sound and
            // wheel steps below run now.
            handler.postDelayed(new Runnable() {
                public void run() {
                    updatePlaybackUi();
                }
            }, 300);
            if (recordPlayer.getRecordedSeconds() > 0) {
                if (recordPlayer.getPlayState() == 1002) {
                    stopWheels();
                    if (activity != null && SettingFragment.isSoundEffectEnabled(activity) && soundPool != null) {
                        soundPool.play(stopSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                } else {
                    if (progressSeekBar != null) {
                        progressSeekBar.setProgress(0);
                    }

                    if (!dueToStorage) {
                        if (activity != null && SettingFragment.isSoundEffectEnabled(activity) && soundPool != null) {
                            soundPool.play(stopSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                        stopWheelsAndReset();
                    } else {
                        stopWheels();
                    }
                }
            } else {
                stopWheels();
            }

            if (hasError && errorMessage == null) {
                Toast.makeText(activity, 2131821818, Toast.LENGTH_SHORT).show();
            }

            if (errorMessage != null) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called once the service connects, so the views are bound here for the first time. It then
     * restores the player and the error and size-limit values from the bundle that
     * onSaveInstanceState wrote. Missing keys give false and -1.
     */
    public void restoreState() {
        bindViews();

        if (savedState != null) {
            Bundle recorderState = savedState.getBundle(RECORDER_STATE_KEY);
            if (recorderState != null) {
                recordPlayer.restoreState(recorderState);
                hasError = recorderState.getBoolean(SAMPLE_INTERRUPTED_KEY, false);
                maxFileSize = recorderState.getLong(MAX_FILE_SIZE_KEY, -1);
            }
        }
    }

    /**
     * Builds the kept-recording layout and fills the duration by the same probe as
     * updateUiForState. Unlike that method, it neither touches uiLocked nor the menu, and its
     * early return only ends this method.
     */
    private void updatePlaybackUi() {
        if (resumeButton != null) {
            resumeButton.setVisibility(View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
        }
        if (stopButton != null) {
            stopButton.setEnabled(true);
            stopButton.setVisibility(View.VISIBLE);
        }
        if (recordButton != null) {
            recordButton.setVisibility(View.GONE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
        if (playbackControlButton != null) {
            playbackControlButton.setVisibility(View.GONE);
        }
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
        }

        if (saveButton != null) {
            saveButton.setVisibility(View.GONE);
            saveButton.setEnabled(false);
        }

        if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
        }

        if (levelMeterLayout != null) {
            levelMeterLayout.setVisibility(View.GONE);
        }

        if (playbackLayout != null) {
            playbackLayout.setVisibility(View.VISIBLE);
        }

        if (timeText != null) {
            timeText.setText(String.format(timeFormat, 0, 0));
        }
        // The kept recording may be renamed from the name field.
        if (nameEditText != null) {
            nameEditText.setEnabled(true);
        }


        MediaPlayer mediaPlayer = new MediaPlayer();


        if (RecorderService.getRecordingPath() == null) {
            mediaPlayer.release();
            return;
        }

        int duration = 0;
        try {
            if (!renamed) {
                mediaPlayer.setDataSource(RecorderService.getRecordingPath());
            } else {
                if (recordPlayer == null || recordPlayer.getSampleFile() == null) {
                    mediaPlayer.release();
                    return;
                }
                mediaPlayer.setDataSource(recordPlayer.getSampleFile().getAbsolutePath());
            }
            mediaPlayer.prepare();
            duration = (mediaPlayer.getDuration()) / 1000;
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.release();
        String durationStr = String.format(timeFormat, duration / 60, duration % 60);
        if (durationText != null) {
            durationText.setText(durationStr);
        }

    }

    /**
     * 判断录音是否启动
     *
     * @return
     */
    public boolean isRecordingActive() {
        return recordPlayer.getPlayState() == 1
                || recordPlayer.getPlayState() == 4;
    }

    /**
     * Needs the rootView inflated in onCreateView. It finds every view, disables stop and save,
     * wires clicks, the name callback and the 0 to 10000 seek bar, and builds a new sound pool.
     * Running it again after a configuration change finds the views in the same root again.
     */
    private void bindViews() {
        stopButton = rootView.findViewById(R.id.stopButton);
        resumeButton = rootView.findViewById(R.id.resumeButton);
        pauseButton = rootView.findViewById(R.id.pauseButton);

        recordButton = rootView.findViewById(R.id.record_button);
        deleteButton = rootView.findViewById(R.id.delete_record_button);
        playButton = rootView.findViewById(R.id.play_button);

        playbackControlButton = rootView.findViewById(R.id.playback_control_button);

        saveButton = rootView.findViewById(R.id.save_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);

        wheelMinTens = rootView.findViewById(R.id.wheelMin10);
        wheelMinOnes = rootView.findViewById(R.id.wheelMin1);
        wheelSecTens = rootView.findViewById(R.id.wheelSec10);
        wheelSecOnes = rootView.findViewById(R.id.wheelSec1);
        nameEditText = rootView.findViewById(R.id.text_edit);

        timeDisplayLayout = rootView.findViewById(R.id.timerViewLayout);
        levelMeterLayout = rootView.findViewById(R.id.levelMeterLayout);
        playbackLayout = rootView.findViewById(R.id.playbackLayout);
        timeText = rootView.findViewById(R.id.played_time);
        durationText = rootView.findViewById(R.id.total_time);
        progressSeekBar = rootView.findViewById(R.id.playing_progress);
        stopButton.setEnabled(false);
        saveButton.setEnabled(false);

        // Must be loaded before showProgress below, which formats with it.
        timeFormat = getResources().getString(2131821851);
        showProgress(0);
        updateLevelMeter();
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playbackControlButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        try {
            updateFileName();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        nameEditText.setNameChangeListener(newName -> renameRecording(newName));
        nameEditText.clearFocus();
        try {
            progressSeekBar.setMax(10000);
            progressSeekBar.setOnSeekBarChangeListener(seekListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // A second bind (a configuration change) lets the earlier pool go first.
        if (soundPool != null) {
            soundPool.release();
        }
        // Up to five streams on the system stream. The two IDs loaded here are the start and stop
        // cues that updateUiForState and updateUiAfterStop play.
        soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
        startSoundId = soundPool.load(activity, 2131755009, 1);
        stopSoundId = soundPool.load(activity, 2131755008, 1);
    }


    /**
     * 根据不同的权限请求手动分配权限
     *
     * @param index
     * @param permissions
     * @param dialog
     */
    private void onPermissionDialogClick(String[] permissions, int index, DialogInterface dialog, int id) {
        String thisNeedPermission = permissions[index];
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), thisNeedPermission)) {
            dialog.dismiss();
            // 如果是禁止且不再提醒,直接跳转到系统授权界面
            startActivity(createAppSettingsIntent());
        } else {
            // 如果不是禁止,就弹出系统权限请求弹框
            dialog.dismiss();
            requestMissingPermissions(getActivity(), MainActivity.PERMISSIONS, 1);
        }
    }

    /**
     * 默认跳转到系统授权页面
     *
     * @return
     */
    private Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    /**
     * 根据启动Intent的类型确定录音格式和最大文件大小
     */
    private void applyIntentType(Intent intent) {
        mimeType = "audio/*";
        if (intent != null) {
            String type = intent.getType();
            if ("audio/amr".equals(type) || "audio/3gpp".equals(type) || "audio/mp3".equals(type)
                    || "audio/*".equals(type) || "*/*".equals(type)) {
                mimeType = type;
            } else if (type != null) {
                activity.finish();
                return;
            }
            // -1 means no limit and stays -1 when the extra is absent.
            maxFileSize = intent.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
        }
        if ("audio/*".equals(mimeType)) {
            mimeType = SettingFragment.getRecordType(activity);
        } else if ("*/*".equals(mimeType)) {
            mimeType = "audio/3gpp";
        }
    }


    /**
     * Clears the rename, moves the name field to a free name if the current one exists, resets the
     * player and shows the fresh record screen.
     */
    public void onStopClicked() {
        renamed = false;
        nameEditText.clearFocus();
        updateFileNameForExisting();
        recordPlayer.reset();
        resetUi();
    }

    /**
     * The UI is locked before pausing so that the polling loops stop. resumable tells later code
     * that the take can be continued.
     */
    public void onPauseClicked() {
        uiLocked = true;
        recordPlayer.pauseRecording();
        resumable = true;
        showRecordingUi();
    }

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Resuming goes through startRecording without setting the extension again, and then shows the
     * recording controls.
     */
    public void onResumeClicked() {
        resumable = false;
        startRecording(false);

        showReadyUi();
    }


    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.pauseButton:

                if (!ClickUtils.isFastClick(500)) {
                    onPauseClicked();
                }
                break;
            case R.id.stopButton:
                if (!ClickUtils.isFastClick(500)) {
                    onStopClicked();
                }

                break;
            case R.id.resumeButton:

                if (!ClickUtils.isFastClick(500)) {
                    onResumeClicked();
                }
                break;
            case R.id.record_button:
                if (!ClickUtils.isFastClick(500)) {
                    if (requestMissingPermissions(getActivity(), MainActivity.PERMISSIONS, 1)) {
                        saveRecording(false);
                    }
                }
                break;
            case R.id.play_button:
                // Playback starts from the player's current play fraction, so a paused take
                // continues where it stopped.
                recordPlayer.startPlayback(renamed, recordPlayer.getPlayProgress());
                break;

            case R.id.playback_control_button:

                // After pausing, the time text keeps the elapsed time at which playback stopped.
                recordPlayer.pausePlayback(true);
                long time = recordPlayer.getElapsedSeconds();
                timeText.setText(String.format(timeFormat, time / 60, time % 60));
                break;

            // Stops the take without a dialog and redraws through updateUiAfterStop, with
            // resumable cleared first so the stop counts as a delete when nothing was recorded.
            case R.id.delete_record_button:
                if (!ClickUtils.isFastClick(500)) {
                    recordPlayer.stopRecording();
                    resumable = false;
                    updateUiAfterStop(false);
                    renamed = false;
                    if (activity.getMenuView() != null) {
                        activity.getMenuView().setVisibility(View.VISIBLE);
                    }
                }
                break;

            // Cancel asks to discard the kept file (false); the save button opens the same dialog
            // for the running take (true).
            case R.id.cancel_button:
                if (!ClickUtils.isFastClick(500)) {
                    showDiscardDialog(false);
                }
                break;
            case R.id.save_button:
                if (!ClickUtils.isFastClick(500)) {
                    showDiscardDialog(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 只重新设置editText的名字
     */
    public void updateFileNameForExisting() {
        String ext;
        boolean isAMR = "audio/amr".equals(mimeType);
        if (isAMR) {
            ext = ".amr";
        } else if ("audio/3gpp".equals(mimeType)) {
            ext = ".3gpp";
        } else if ("audio/mp3".equals(mimeType)) {
            ext = ".mp3";
        } else {
            ext = ".amr";
        }
        String filePath = new File(SoundRecordPlayer.SOUND_RECORDER_DIR).getAbsolutePath() + "/" + nameEditText.getText().toString() + ext;
        boolean isExist = new File(filePath).exists();
        if (isExist) {
            if (nameEditText != null) {
                nameEditText.setText(nameEditText.nextFileName(getString(2131821666), ext));
            }
        }
    }


    /**
     * 暂停录音后的界面
     */
    public void showRecordingUi() {

        if (pauseButton != null) {
            if (pauseButton.getVisibility() == View.VISIBLE) {
                pauseButton.setVisibility(View.GONE);
            }
        }

        if (resumeButton != null) {
            if (resumeButton.getVisibility() == View.GONE) {
                resumeButton.setVisibility(View.VISIBLE);
            }
        }
        stopWheels();
    }


    /**
     * Fresh record screen: the record button is shown, stop and save are shown but disabled,
     * playback controls and cancel are hidden, and the name can be edited again. The timer is
     * drawn at zero, the meter refreshed and the wheels stopped.
     */
    public void resetUi() {
        if (pauseButton != null) {
            if (pauseButton.getVisibility() == View.VISIBLE) {
                pauseButton.setVisibility(View.GONE);
            }
        }

        if (resumeButton != null) {
            if (resumeButton.getVisibility() == View.VISIBLE) {
                resumeButton.setVisibility(View.GONE);
            }
        }

        if (stopButton != null) {
            if (stopButton.getVisibility() == View.GONE) {
                stopButton.setVisibility(View.VISIBLE);
            }
            stopButton.setEnabled(false);
        }

        if (deleteButton != null) {
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
            }
        }

        if (playButton != null) {
            if (playButton.getVisibility() == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            }
        }

        if (playbackControlButton != null) {
            if (playbackControlButton.getVisibility() == View.VISIBLE) {
                playbackControlButton.setVisibility(View.GONE);
            }
        }

        if (recordButton != null) {
            if (recordButton.getVisibility() == View.GONE) {
                recordButton.setVisibility(View.VISIBLE);
            }
        }

        if (cancelButton != null) {
            if (cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.setVisibility(View.GONE);
            }
        }


        if (saveButton != null) {
            if (saveButton.getVisibility() == View.GONE) {
                saveButton.setVisibility(View.VISIBLE);
            }
            saveButton.setEnabled(false);
        }

        if (levelMeterLayout != null) {
            levelMeterLayout.setVisibility(View.VISIBLE);
        }

        if (playbackLayout != null) {
            if (playbackLayout.getVisibility() == View.VISIBLE) {
                playbackLayout.setVisibility(View.GONE);
            }
        }

        if (levelMeterLayout != null) {
            if (levelMeterLayout.getVisibility() == View.GONE) {
                levelMeterLayout.setVisibility(View.VISIBLE);
            }
        }

        if (nameEditText != null) {
            nameEditText.setEnabled(true);
        }

        showProgress(0);

        updateLevelMeter();

        stopWheels();
    }

    /**
     * Controls for a running take: pause, delete and an enabled save are shown, while record,
     * stop, resume and the playback controls are hidden. The name is locked so it cannot change
     * during the take, the wheels spin and the peak marker starts again from 0.
     */
    public void showReadyUi() {

        if (stopButton != null) {
            if (stopButton.getVisibility() == View.VISIBLE) {
                stopButton.setVisibility(View.GONE);
            }
        }


        if (resumeButton != null) {
            if (resumeButton.getVisibility() == View.VISIBLE) {
                resumeButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton != null) {
            if (pauseButton.getVisibility() == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        if (recordButton != null) {
            if (recordButton.getVisibility() == View.VISIBLE) {
                recordButton.setVisibility(View.GONE);
            }
        }

        if (playbackControlButton != null) {
            if (playbackControlButton.getVisibility() == View.VISIBLE) {
                playbackControlButton.setVisibility(View.GONE);
            }
        }

        if (playButton != null) {
            if (playButton.getVisibility() == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            }
        }


        if (deleteButton != null) {
            if (deleteButton.getVisibility() == View.GONE) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
        if (cancelButton != null) {
            if (cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.setVisibility(View.GONE);
            }
            cancelButton.setEnabled(true);
        }

        if (saveButton != null) {
            if (saveButton.getVisibility() == View.GONE) {
                saveButton.setVisibility(View.VISIBLE);
            }
            saveButton.setEnabled(true);
        }


        if (playbackLayout != null) {
            playbackLayout.setVisibility(View.GONE);
        }


        if (levelMeterLayout != null) {
            levelMeterLayout.setVisibility(View.VISIBLE);
        }

        if (nameEditText != null) {
            nameEditText.setEnabled(false);
        }

        startWheelsIdle();
        levelValue = 0;
    }

    /**
     * For a take, it flags isDeleteRecord and stops the recording through the player. For a kept
     * file, it deletes the service's file itself and stops everything. Both then clear rename and
     * resume, ask the activity to refresh, reset the screen and enable the files tab.
     */
    private void onDeleteConfirmed(boolean isRecord, DialogInterface dialog, int which) {
        if (isRecord) {
            if (preferences == null && getActivity() != null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            if (preferences != null) {
                preferences.edit().putBoolean("isDeleteRecord", true).apply();
            }
            recordPlayer.stopRecording();
        } else {
            if (RecorderService.getRecordingPath() != null) {
                File file = new File(RecorderService.getRecordingPath());
                file.delete();
            }
            recordPlayer.stopAll();
        }
        renamed = false;
        resumable = false;
        activity.setNeedRefresh(true);
        resetUi();
        if (activity.getMenuView() != null) {
            activity.getMenuView().setVisibility(View.VISIBLE);
        }
        if (activity.getTabContainer() != null) {
            View pagerTab = Widgets.getTab(activity.getTabContainer(), 1);
            if (null != pagerTab) {
                pagerTab.setEnabled(true);
            }
        }
        Toast.makeText(activity, getString(2131821668), Toast.LENGTH_SHORT).show();
    }

    /**
     * @param isRecord true为录音，false为播放
     */
    private void showDiscardDialog(final boolean isRecord) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (isRecord) {
            if (RecorderService.recordState == 1) {
                onPauseClicked();
            }
            recordPlayer.startRecorder();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(2131821667);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onDeleteConfirmed(isRecord, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (isRecord) {
                recordPlayer.pauseRecorder();
            }
        });
        dialog = builder.show();
    }

    /**
     * 录音出错时回调
     *
     * @param errorcode
     */
    @Override
    public void onError(int errorcode) {

        if (!isAdded()) {
            return;
        }

        Resources r = getResources();

        String message = null;
        switch (errorcode) {
            case 1:
                message = r.getString(2131821674);
                break;
            case 2:
            case 3:
                message = r.getString(2131821670);
                break;
        }
        if (message != null) {
            // The recorder page and its player go back to idle, with a free name for the next take.
            updateFileNameForExisting();
            recordPlayer.reset();
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(2131820581, null)
                    .setCancelable(false)
                    .show();
        }
    }


    @Override
    public void onStateChanged(int state) {
        if (state == 1001 || state == 1) {
            this.hasError = false;
            this.errorMessage = null;
        }
        updateUiForState(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        bindViews();
        updateUiForState(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        rootView = inflater.inflate(2131492931, container, false);
        activity = (MainActivity) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        applyIntentType(activity.getIntent());
        controlReceiver = new ControlReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RecorderService.ACTION_CONTROL);
        ContextCompat.registerReceiver(activity, controlReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent i = new Intent(activity, RecorderService.class);
        activity.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        stateHolder = new RecordStateHolder();
        activity.setResult(Activity.RESULT_CANCELED);

        registerMediaReceiver();
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (this.service != null) {
            this.service.release();
        }
        activity.stopService(new Intent(getActivity(), RecorderService.class));
        if (null != serviceConnection) {
            activity.unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (activity.getMenuView() != null) {
            activity.getMenuView().setVisibility(View.VISIBLE);
        }
        if (activity.getTabContainer() != null) {
            View pagerTab = Widgets.getTab(activity.getTabContainer(), 1);
            if (null != pagerTab) {
                pagerTab.setEnabled(true);
            }
        }
        if (recordPlayer != null) {
            recordPlayer.setListener(null);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (controlReceiver != null) {
            activity.unregisterReceiver(controlReceiver);
        }
        if (null != mediaReceiver) {
            activity.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        if (soundPool != null) {
            soundPool.release();
        }

        uiLocked = true;

        if (handler != null) {
            handler.removeCallbacks(updateTimerTask);
            handler.removeCallbacks(updatePlayTask);
            handler.removeCallbacks(updateLevelTask);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        stopWheels();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (1 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    String alert = String.format(getString(2131821705),
                            getString(R.string.app_name));
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder.setTitle(getString(2131821852));
                    builder.setIcon(2131230959);
                    builder.setMessage(alert);
                    final int finalI = i;
                    builder.setPositiveButton(getString(2131821765), (dialog, id) -> onPermissionDialogClick(permissions, finalI, dialog, id));
                    builder.setNegativeButton(getString(2131820582), (dialog, id) -> {
                        dialog.dismiss();
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The type is read again on every resume: the launch intent's own type, else the one in
        // settings.
        applyIntentType(activity.getIntent());

        if (RecorderService.recordState == 1
                || (null != recordPlayer && recordPlayer.getPlayState() == 1001)) {
            startWheelsIdle();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (recordPlayer != null) {
            if (recordPlayer.getRecordedSeconds() == 0) {
                return;
            }

            Bundle recorderState = new Bundle();

            if (recordPlayer.getPlayState() != 1) {
                recordPlayer.saveState(recorderState);
            }
            recorderState.putBoolean(SAMPLE_INTERRUPTED_KEY, hasError);
            recorderState.putLong(MAX_FILE_SIZE_KEY, maxFileSize);

            outState.putBundle(RECORDER_STATE_KEY, recorderState);
        }
    }


    /**
     * The bundle passed to onCreateView, read later by restoreState once the service has
     * connected.
     */
    private Bundle savedState;

    /**
     * The bound service's binder yields the service and its player. Connecting is what first binds
     * the views and restores any saved state; a disconnect changes nothing here.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RecorderService.ServiceBinder) binder).getService();
            recordPlayer = service.getPlayer();
            recordPlayer.setListener(SoundRecorderFragment.this);
            restoreState();

        }
    };

    /**
     * 处理手机物理中的回退键
     *
     * @return
     */
    @Override
    public boolean onBackPressed() {

        if (recordPlayer == null) {
            return false;
        }

        try {
            switch (recordPlayer.getPlayState()) {
                //处于播放
                case 1001:

                    recordPlayer.pausePlayback(true);

                    activity.moveToBack();
                    return true;
                case 0:
                case 1:
                case 4:
                case 1002:
                case 1003:
                    activity.moveToBack();
                    return true;
                default:
                    return true;
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();

        }
        return false;
    }
}
