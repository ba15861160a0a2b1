/*
 * Drives the main page's record button into failure cases under Robolectric and checks that each
 * one ends in the idle layout with the right toast or dialog. Every test calls start, which keeps
 * the first fragment's view in page. The record helper then spaces its press 600 ms of looper time
 * after the previous one. Disk space is shrunk with ShadowStatFs on the folder from
 * recordingDevice. Recorder errors are raised either through the shadow recorder's error listener
 * or by broadcasting an error code to RecorderService's control action. The last test checks
 * RecordStateHolder's time and limit arithmetic directly.
 */
package cn.fenvaro.soundrecorder.fragment;

import static cn.fenvaro.soundrecorder.AppTestSupport.app;
import static cn.fenvaro.soundrecorder.AppTestSupport.idle;
import static cn.fenvaro.soundrecorder.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import base.app.audio.common.RecordStateHolder;
import base.app.audio.common.Widgets;
import cn.fenvaro.soundrecorder.AppTestSupport;
import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

@RunWith(RobolectricTestRunner.class)
public class RecordingErrorsTest {
    /**
     * Recording folder, set up afresh before every test; the full-disk cases register their stats
     * against it.
     */
    private File dir;
    private View page;

    @Before
    public void setUp() {
        dir = AppTestSupport.recordingDevice();
    }

    /**
     * Must run before record or any page lookup, because page is only set here.
     */
    private void start(Intent intent) {
        AppTestSupport.startMain(intent);
        page = MainActivity.getFragment(0).requireView();
    }

    private void record() {
        // Advances the looper clock 600 ms so this press is spaced from the previous one; the idle
        // afterwards runs whatever the click posted.
        idleFor(600);
        page.findViewById(R.id.record_button).performClick();
        idle();
    }

    /**
     * Checks what must stay usable after any failure: the menu view is visible and tab 1 of the
     * tab container is enabled.
     */
    private static void assertMenuAndFilesInReach() {
        MainActivity activity = (MainActivity) MainActivity.getFragment(0).requireActivity();
        assertEquals(View.VISIBLE, activity.getMenuView().getVisibility());
        assertTrue(Widgets.getTab(activity.getTabContainer(), 1).isEnabled());
    }

    /** The idle record layout: Record only, the name editable, the files page and menu in reach. */
    private void assertIdle() {
        assertEquals(View.VISIBLE, page.findViewById(R.id.record_button).getVisibility());
        for (int id : new int[]{R.id.pauseButton, R.id.resumeButton, R.id.save_button, R.id.cancel_button, R.id.delete_record_button}) {
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        }
        assertTrue(page.findViewById(R.id.text_edit).isEnabled());
        assertMenuAndFilesInReach();
        // Both the service's state and the fragment player's play state must be back at 0.
        assertEquals(0, RecorderService.recordState);
        assertEquals(0, SoundRecorderFragment.recordPlayer.getPlayState());
    }

    @Test
    public void noStorageIsReportedAndNothingRecords() {
        start(null);
        // Storage is removed after start, so the page is already shown when the record press meets
        // the missing card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        record();
        assertEquals(app().getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
        assertIdle();
    }

    @Test
    public void aKeptRecordingSurvivesAFullDisk() {
        start(null);
        record();
        idleFor(1000);
        // Ends the first take with its file kept; the path is read after that and before
        // stopButton, so kept names that file.
        page.findViewById(R.id.delete_record_button).performClick();
        idleFor(600);
        File kept = new File(RecorderService.getRecordingPath());
        page.findViewById(R.id.stopButton).performClick();
        // 100 available blocks of the shadow's 4096-byte block size give 409,600 bytes, under the
        // 1 MiB RecordStateHolder keeps free, so the next record is refused.
        ShadowStatFs.registerStats(dir, 100000, 100, 100);
        record();
        assertEquals(app().getString(R.string.storage_is_full), ShadowToast.getTextOfLatestToast());
        assertIdle();
        // Refusing the new take must leave the one already on disk in place.
        assertTrue(kept.exists());
    }

    @Test
    public void recorderErrorLeavesTheIdleLayoutAndRecordWorksAgain() {
        start(null);
        record();
        // The recorder sits in a private static field read by reflection; firing its error
        // listener mimics the platform reporting a failure mid-recording, and after the dialog's
        // positive button a second record must reach state 1 again.
        MediaRecorder recorder = (MediaRecorder) AppTestSupport.getStatic(RecorderService.class, "recorder");
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertIdle();
        record();
        assertEquals(1, RecorderService.recordState);
    }

    @Test
    public void fullDiskIsReportedAndNothingRecords() {
        // Registered before start, unlike the kept-recording case, so the page comes up already
        // short of space; no file may appear in the folder.
        ShadowStatFs.registerStats(dir, 100000, 100, 100);
        start(null);
        record();
        assertEquals(0, RecorderService.recordState);
        assertEquals(app().getString(R.string.storage_is_full), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void sizeLimitStopsTheRecordingAndKeepsIt() throws Exception {
        start(new Intent(app(), MainActivity.class).putExtra("android.provider.MediaStore.extra.MAX_BYTES", 100000L));
        record();
        assertEquals(1, RecorderService.recordState);
        File file = new File(RecorderService.getRecordingPath());
        // Fills the file to exactly the 100,000-byte cap from outside; 50 ms of looper time must
        // be enough for the service to stop with state 0, keep the file and show
        // max_length_reached.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100000]);
        }
        idleFor(50);
        assertEquals(0, RecorderService.recordState);
        assertTrue(file.exists());
        assertEquals(app().getString(R.string.max_length_reached), ShadowToast.getTextOfLatestToast());
        assertMenuAndFilesInReach();
    }

    private void sendError(int code) {
        // Setting the package makes the broadcast explicit, so it reaches the app's own receiver;
        // idle lets the main looper deliver it and show any dialog.
        app().sendBroadcast(new Intent(RecorderService.ACTION_CONTROL).setPackage(app().getPackageName()).putExtra("error_code", code));
        idle();
    }

    @Test
    public void recorderErrorCodesShowTheirMessage() {
        start(null);
        // Code 1 maps to the storage-access message, and codes 2 and 3 both map to the
        // internal-error message; each dialog is dismissed so the next check reads a fresh one.
        sendError(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.error_storage_access), shadowOf(dialog).getMessage());
        assertEquals("Sound Recorder", shadowOf(dialog).getTitle());
        dialog.dismiss();
        sendError(2);
        assertEquals(app().getString(R.string.error_internal), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        sendError(3);
        assertEquals(app().getString(R.string.error_internal), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        sendError(4);
        // The latest dialog is still the one dismissed after code 3, so its not showing proves
        // code 4 raised no dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void stateHolderGivesTheTighterLimitAndItsReason() throws Exception {
        // A take already 20,000 bytes long, so the size limit set below has part of its budget
        // used.
        File file = new File(dir, "take.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        RecordStateHolder holder = new RecordStateHolder();
        // 163,840 bits a second is 20,480 bytes a second, the divisor in both time checks.
        holder.setBitRate(163840);
        assertTrue(holder.hasDiskSpace());
        // 409,600,000 bytes free less the 1 MiB kept free, at 20,480 bytes a second.
        assertEquals((409600000L - 1048576) / 20480, holder.remainingTime());
        assertEquals(RecordStateHolder.DISK_SPACE, holder.limitReason());

        // A 122,400-byte cap less the 20,000 bytes already written leaves 102,400 bytes. That is 5
        // seconds at 20,480 bytes a second, far below the disk's figure, so the size limit becomes
        // the reason.
        holder.setFileSizeLimit(file, 122400);
        assertEquals(5, holder.remainingTime());
        assertEquals(RecordStateHolder.SIZE_LIMIT, holder.limitReason());

        // After reset the size limit is gone. 200 blocks of 4096 bytes are 819,200 bytes, under
        // the 1 MiB reserve, so disk space is the reason again and no time remains.
        holder.reset();
        ShadowStatFs.registerStats(dir, 100000, 200, 200);
        assertEquals(RecordStateHolder.DISK_SPACE, holder.limitReason());
        assertFalse(holder.hasDiskSpace());
        assertTrue(holder.remainingTime() <= 0);
    }
}
