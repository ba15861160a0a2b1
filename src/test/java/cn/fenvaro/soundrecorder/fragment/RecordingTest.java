/*
 * Walks the main page through a full recording cycle under Robolectric: choosing format and
 * quality from preferences or an incoming intent, naming the file, recording, pausing, stopping,
 * playing back, renaming, discarding and surviving recreation. start keeps the ActivityController
 * so a test can recreate the activity. click spaces presses 600 ms of looper time apart and idles
 * after each. Recorder settings are read from the shadow of RecorderService's static recorder,
 * while elapsed time comes from the fragment's static recordPlayer. Because that count follows the
 * wall clock, the timing tests use Thread.sleep rather than looper time.
 */
package cn.fenvaro.soundrecorder.fragment;

import static cn.fenvaro.soundrecorder.AppTestSupport.app;
import static cn.fenvaro.soundrecorder.AppTestSupport.getStatic;
import static cn.fenvaro.soundrecorder.AppTestSupport.idle;
import static cn.fenvaro.soundrecorder.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import base.app.audio.common.Widgets;
import cn.fenvaro.soundrecorder.AppTestSupport;
import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;
import cn.fenvaro.soundrecorder.view.RecordNameEditText;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Folder the recordings land in; tests count or check the files here.
     */
    private File dir;
    private MainActivity activity;
    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private View page;

    @Before
    public void setUp() {
        dir = AppTestSupport.recordingDevice();
    }

    private void start(Intent intent) {
        controller = AppTestSupport.startMain(intent);
        activity = controller.get();
        // page is the first fragment's view, where every control is looked up.
        page = MainActivity.getFragment(0).requireView();
    }

    private void click(int id) {
        // Looper time passes before each press and queued work runs after it, so the assertions
        // see the settled layout.
        idleFor(600);
        page.findViewById(id).performClick();
        idle();
    }

    private static MediaRecorder recorder() {
        // Read afresh on every call rather than cached, so checks after a second start see
        // whatever recorder the field then holds.
        return (MediaRecorder) getStatic(RecorderService.class, "recorder");
    }

    private String name() {
        return ((RecordNameEditText) page.findViewById(R.id.text_edit)).getText().toString();
    }

    private int visibility(int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void recordsIntoTheRecorderFolderInTheChosenFormat() throws Exception {
        // The amr type must select AMR_WB output and encoder, 16 kHz sampling and the .amr
        // extension.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_record_type", "audio/amr").apply();
        start(null);
        // With the folder empty, the proposed name is Recording_001 and the seconds wheel starts
        // unturned.
        assertEquals("Recording_001", name());
        assertEquals(0f, page.findViewById(R.id.wheelSec1).getRotation(), 0f);
        click(R.id.record_button);

        assertEquals(1, RecorderService.recordState);
        assertTrue(new File(dir, "Recording_001.amr").exists());
        assertEquals(new File(dir, "Recording_001.amr").getAbsolutePath(), RecorderService.getRecordingPath());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder()).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_WB, shadowOf(recorder()).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_WB, shadowOf(recorder()).getAudioEncoder());
        assertEquals(16000, shadowOf(recorder()).getAudioSamplingRate());
        assertEquals(View.VISIBLE, visibility(R.id.pauseButton));
        assertEquals(View.GONE, visibility(R.id.record_button));
        // While recording, the name can't be edited.
        assertFalse(page.findViewById(R.id.text_edit).isEnabled());

        // The wheels have turned; the timer follows the wall clock.
        assertNotEquals(0f, page.findViewById(R.id.wheelSec1).getRotation(), 1f);
        // A real sleep, because the count follows the wall clock and looper time would not move
        // it. elapsed is read before idling so the timer drawn afterwards shows the same second.
        Thread.sleep(2100);
        int elapsed = SoundRecorderFragment.recordPlayer.getElapsedSeconds();
        idleFor(20);
        assertTrue(elapsed >= 2);
        // A player made while the service records counts from the recording's start too.
        assertTrue(new SoundRecordPlayer(app()).getElapsedSeconds() < 10);
        LinearLayout timer = page.findViewById(R.id.timerViewLayout);
        // Five children, with the colon at index 2 and the last seconds digit at index 4. The
        // digit check adds elapsed % 10 to timer_digit_0, so 2 seconds expects timer_digit_0 + 2;
        // this holds only while the digit drawables have consecutive ids.
        assertEquals(5, timer.getChildCount());
        assertEquals(R.drawable.timer_colon, shadowOf(((ImageView) timer.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.timer_digit_0 + elapsed % 10, shadowOf(((ImageView) timer.getChildAt(4)).getDrawable()).getCreatedFromResId());
        LinearLayout meter = page.findViewById(R.id.levelMeterLayout);
        // The level meter is eleven bars, the first drawn on the bar background.
        assertEquals(11, meter.getChildCount());
        assertEquals(R.drawable.level_bar_background, shadowOf(meter.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void formatAndQualityChooseTheEncoder() {
        // 3gpp without high quality must give THREE_GPP with AAC at 22,050 Hz and 64,000 bits a
        // second. The intent's 500,000-byte MAX_BYTES becomes the recorder's max file size.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_record_type", "audio/3gpp")
                .putBoolean("pref_key_enable_high_quality", false).apply();
        start(new Intent(app(), MainActivity.class).putExtra("android.provider.MediaStore.extra.MAX_BYTES", 500000L));
        click(R.id.record_button);
        assertTrue(new File(dir, "Recording_001.3gpp").exists());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder()).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(recorder()).getAudioEncoder());
        assertEquals(22050, shadowOf(recorder()).getAudioSamplingRate());
        assertEquals(64000, shadowOf(recorder()).getAudioEncodingBitRate());
        assertEquals(500000L, shadowOf(recorder()).getMaxFileSize());
        // Ends this take before the second start with new preferences.
        click(R.id.delete_record_button);

        // mp3 with high quality gives MPEG_4 at 44,100 Hz and 128,000 bits a second; started with
        // no intent extra, the max file size stays 0.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_record_type", "audio/mp3")
                .putBoolean("pref_key_enable_high_quality", true).apply();
        start(null);
        click(R.id.record_button);
        assertTrue(new File(dir, "Recording_001.mp3").exists());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder()).getOutputFormat());
        assertEquals(44100, shadowOf(recorder()).getAudioSamplingRate());
        assertEquals(128000, shadowOf(recorder()).getAudioEncodingBitRate());
        assertEquals(0L, shadowOf(recorder()).getMaxFileSize());
    }

    @Test
    public void anotherAppsRecordSoundRequestSetsTypeAndLimit() {
        // The audio/amr type on the request overrides the stored format, and its MAX_BYTES of
        // 90,000 reaches the recorder.
        Intent request = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).setType("audio/amr")
                .putExtra("android.provider.MediaStore.extra.MAX_BYTES", 90000L);
        // Resolving the request first checks that MainActivity is the activity the system offers
        // for RECORD_SOUND_ACTION with this type.
        ResolveInfo target = app().getPackageManager().resolveActivity(request, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        start(request.setClassName(app(), target.activityInfo.name));
        click(R.id.record_button);
        assertTrue(new File(dir, "Recording_001.amr").exists());
        assertEquals(90000L, shadowOf(recorder()).getMaxFileSize());
    }

    @Test
    public void takenNameIsReplacedByTheNextFreeOne() throws Exception {
        new File(dir, "Recording_001.mp3").createNewFile();
        new File(dir, "Recording_002.mp3").createNewFile();
        // With 001 and 002 taken, typing 001 must refuse to record, explain with the
        // file_name_taken dialog and put the next free name, 003, in the field; the second press
        // then records under it.
        start(null);
        ((RecordNameEditText) page.findViewById(R.id.text_edit)).setText("Recording_001");
        click(R.id.record_button);
        assertEquals(0, RecorderService.recordState);
        assertEquals("Recording_003", name());
        assertEquals(app().getString(R.string.file_name_taken), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(R.id.record_button);
        assertEquals(1, RecorderService.recordState);
        assertTrue(new File(dir, "Recording_003.mp3").exists());
    }

    @Test
    public void missingPermissionIsAskedAndADenialExplained() {
        // With RECORD_AUDIO denied, the record press must request it instead of recording.
        // Answering request code 1 with -1, the platform's denied value, must bring up the
        // explanation dialog.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start(null);
        click(R.id.record_button);
        assertEquals(0, RecorderService.recordState);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Sound Recorder needs the microphone"));
    }

    @Test
    public void pauseAndResumeTheSameRecordingCountingOnlyRecordedTime() throws Exception {
        start(null);
        click(R.id.record_button);
        // Real time again, as the count follows the wall clock.
        Thread.sleep(1200);
        click(R.id.pauseButton);
        // Pause sets state 2 and swaps Pause for Resume.
        assertEquals(2, RecorderService.recordState);
        assertEquals(View.VISIBLE, visibility(R.id.resumeButton));
        assertEquals(View.GONE, visibility(R.id.pauseButton));
        Thread.sleep(2500);
        // Paused, the count stands still at the 1.2 s recorded (a slow machine may add a second).
        int atPause = SoundRecorderFragment.recordPlayer.getElapsedSeconds();
        assertTrue("at pause " + atPause, atPause == 1 || atPause == 2);
        click(R.id.resumeButton);
        assertEquals(1, RecorderService.recordState);
        // Resume continues the same file, so the folder still holds one file.
        assertEquals(1, dir.list().length);
        Thread.sleep(1200);
        int elapsed = SoundRecorderFragment.recordPlayer.getElapsedSeconds();
        // 2.4 s recorded in all; counting the 2.5 s pause would give 4 or more.
        assertTrue("elapsed " + elapsed, elapsed == 2 || elapsed == 3);
    }

    @Test
    public void stopKeepsTheFileShowsPlaybackAndProposesANewName() {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer built from here on, so the test can check that each was
        // released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start(null);
        click(R.id.record_button);
        idleFor(3000);
        // delete_record_button ends the take, keeps the file as kept checks, and makes the files
        // tab usable.
        click(R.id.delete_record_button);
        assertEquals(0, RecorderService.recordState);
        File kept = new File(dir, "Recording_001.mp3");
        assertTrue(kept.exists());
        assertTrue(Widgets.getTab(activity.getTabContainer(), 1).isEnabled());
        // Another 400 ms lets the playback layout come up showing the take's length.
        idleFor(400);
        assertEquals(View.VISIBLE, visibility(R.id.playbackLayout));
        assertEquals(View.VISIBLE, visibility(R.id.play_button));
        assertEquals("01:05", ((TextView) page.findViewById(R.id.total_time)).getText().toString());
        // The players that only read the length are released.
        assertTrue(players.size() >= 2);
        for (MediaPlayer player : players) {
            // END is the shadow's state after release.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        SeekBar seek = page.findViewById(R.id.playing_progress);
        // The progress bar runs to 10,000; after 6.5 s of playback its progress must have moved
        // off 0.
        assertEquals(10000, seek.getMax());

        click(R.id.play_button);
        // 1001 is the play state expected once playback starts, and 1002 after the playback
        // control button.
        assertEquals(1001, SoundRecorderFragment.recordPlayer.getPlayState());
        assertEquals(View.VISIBLE, visibility(R.id.playback_control_button));
        idleFor(6500);
        assertTrue(seek.getProgress() > 0);
        click(R.id.playback_control_button);
        assertEquals(1002, SoundRecorderFragment.recordPlayer.getPlayState());

        // stopButton leaves playback without touching the file and proposes the next name,
        // Recording_002.
        click(R.id.stopButton);
        assertTrue(kept.exists());
        assertEquals("Recording_002", name());
        assertEquals(View.VISIBLE, visibility(R.id.record_button));
    }

    @Test
    public void aKeptRecordingOutlivesTheActivitysRecreation() {
        start(null);
        click(R.id.record_button);
        idleFor(3000);
        click(R.id.delete_record_button);
        File kept = new File(dir, "Recording_001.mp3");
        // The old page stops its service; the new page binds a new one.
        AppTestSupport.bindRecorderService();
        // After recreation, the new fragment's player must have picked up the kept file again as
        // its sample.
        controller.recreate();
        idleFor(400);
        assertTrue(kept.exists());
        assertEquals(kept, SoundRecorderFragment.recordPlayer.getSampleFile());
    }

    @Test
    public void discardFromTheRecordingAsksThenDeletes() {
        start(null);
        click(R.id.record_button);
        click(R.id.save_button);
        // save_button while recording gives state 3 with a confirmation dialog. Its negative
        // button leaves state 2, the value the pause test sees. Its positive button deletes the
        // file, shows recording_deleted and restores Record.
        assertEquals(3, RecorderService.recordState);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, RecorderService.recordState);

        click(R.id.save_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, RecorderService.recordState);
        assertEquals(0, dir.list().length);
        assertEquals(app().getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.record_button));
    }

    @Test
    public void discardFromPlaybackAsksThenDeletes() {
        start(null);
        click(R.id.record_button);
        idleFor(1000);
        click(R.id.delete_record_button);
        idleFor(400);
        // From playback, cancel_button asks the same way; confirming empties the folder and brings
        // Record back.
        click(R.id.cancel_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, dir.list().length);
        assertEquals(View.VISIBLE, visibility(R.id.record_button));
    }

    @Test
    public void renamesTheKeptRecordingFromTheNameField() {
        start(null);
        click(R.id.record_button);
        idleFor(1000);
        click(R.id.delete_record_button);
        idleFor(400);
        RecordNameEditText field = page.findViewById(R.id.text_edit);
        // Once the take is kept, the name field is editable again.
        assertTrue(field.isEnabled());
        field.requestFocus();
        field.getText().replace(0, field.length(), "Interview take");
        // Losing focus commits the rename. The space is dropped, giving Interviewtake.mp3, the old
        // file is gone, and the service's recording path follows the new name.
        field.clearFocus();
        idle();
        File renamed = new File(dir, "Interviewtake.mp3");
        assertTrue(renamed.exists());
        assertFalse(new File(dir, "Recording_001.mp3").exists());
        assertEquals(renamed.getAbsolutePath(), RecorderService.getRecordingPath());
        // Playback must work on the renamed file.
        click(R.id.play_button);
        assertEquals(1001, SoundRecorderFragment.recordPlayer.getPlayState());
    }
}
