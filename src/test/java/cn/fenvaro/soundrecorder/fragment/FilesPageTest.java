/*
 * Robolectric tests of the Files page, FileViewFragment on page 1 of MainActivity, run against
 * real files in the recorder folder. setUp prepares storage with room, the microphone permission
 * and media durations. start() writes three audio files of known size, duration and age plus one
 * non-audio file, then opens the page. The helpers drive the list, the options menu and the page's
 * buttons, and run the main looper after each action so that assertions see the settled UI.
 * Deletions run off the main thread through FileActions, so tests that delete first wait until
 * hasPendingWork turns false.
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
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.files.FileActions;
import app.files.FileItem;
import app.files.FileOperations;
import app.files.FileSorter;
import cn.fenvaro.soundrecorder.AppTestSupport;
import cn.fenvaro.soundrecorder.FakeMediaStore;
import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {
    /**
     * dir is filled by setUp; the other fields are filled by start(), or by a test that builds the
     * activity itself.
     */
    private File dir;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private FileViewFragment files;
    private View page;

    @Before
    public void setUp() {
        // Runs before each test, so storage, permission and media durations are ready before any
        // activity starts.
        dir = AppTestSupport.recordingDevice();
    }

    /** A recording of size bytes, duration ms long, last changed minutesAgo minutes ago. */
    private File recording(String name, int size, long duration, int minutesAgo) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds size zero bytes, so its length is exactly size; 1000 bytes shows as
            // 1KB.
            out.write(new byte[size]);
        }
        // The minutes are multiplied as a long, so large values cannot overflow an int; a smaller
        // minutesAgo means a newer file.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        // The duration is registered with both the metadata retriever and the player, so the list
        // and the playback bar agree on it.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        return file;
    }

    private void start() throws Exception {
        // The three files are b.mp3 with 3000 B, 65 s, 10 min old; a.amr with 1000 B, 125 s, 30
        // min old; and c.3gpp with 2000 B, 5 s, 20 min old. By date and by size they fall in the
        // same order, but by duration the order differs.
        recording("b.mp3", 3000, 65000, 10);
        recording("a.amr", 1000, 125000, 30);
        recording("c.3gpp", 2000, 5000, 20);
        // A non-audio file that the list must leave out, so only three names are ever shown.
        new File(dir, "notes.txt").createNewFile();
        controller = AppTestSupport.startMain(null);
        activity = controller.get();
        files = (FileViewFragment) MainActivity.getFragment(1);
        page = files.requireView();
        activity.getViewPager().setCurrentItem(1);
        idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the fragment's own fileList, the data behind the ListView, so the order can be
        // checked without looking at rows.
        for (FileItem item : files.fileList) {
            names.add(item.name);
        }
        return names;
    }

    private ListView list() {
        return page.findViewById(R.id.list_view);
    }

    private void tap(int position) {
        // Passes the position as the id as well, and calls the item-click listener as a real tap
        // would.
        list().performItemClick(list().getChildAt(position), position, position);
        idle();
    }

    private void longPress(int position) {
        // Calls the long-click listener directly, with the row's view, its position and the same
        // value as id.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(position), position, position);
        idle();
    }

    private void menu(int id) {
        // Acts as if the item were chosen from the options menu; the RoboMenuItem carries only its
        // id.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private void waitForFileWork() throws Exception {
        // Polls up to 200 times at 10 ms, about 2 s, for the background file work to finish, then
        // idles so that the results it posted reach the UI. If work is still pending after that,
        // the loop just stops and later assertions decide the outcome.
        for (int i = 0; i < 200 && ((FileActions) AppTestSupport.getField(files, "interactionHub")).hasPendingWork(); i++) {
            Thread.sleep(10);
        }
        idle();
    }

    @Test
    public void listsAudioFilesNewestFirstWithTheirDetails() throws Exception {
        start();
        // The default order is by date, newest first: b.mp3 (10 min), c.3gpp (20 min), a.amr (30
        // min), with notes.txt left out.
        assertEquals(List.of("b.mp3", "c.3gpp", "a.amr"), names());
        assertEquals(3, list().getChildCount());
        View row = list().getChildAt(2);
        assertEquals("a.amr", ((TextView) row.findViewById(R.id.line1)).getText().toString());
        // 125000 ms shows as 02:05 and 1000 bytes as 1KB; the date text is checked only for its
        // length of 16 characters.
        assertEquals("02:05", ((TextView) row.findViewById(R.id.duration_text)).getText().toString());
        assertEquals("1KB", ((TextView) row.findViewById(R.id.file_size_text)).getText().toString());
        assertEquals(16, ((TextView) row.findViewById(R.id.date_text)).getText().length());
        assertEquals(View.GONE, page.findViewById(R.id.file_path_empty).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.sd_not_available_page).getVisibility());
    }

    @Test
    public void emptyFolderAndMissingStorageShowTheirViews() {
        // No start() here, so the folder is empty and the empty view shows.
        activity = AppTestSupport.startMain(null).get();
        page = MainActivity.getFragment(1).requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.file_path_empty).getVisibility());

        // Storage is removed before a second activity starts, so that page shows the unavailable
        // view and hides the list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity = AppTestSupport.startMain(null).get();
        page = MainActivity.getFragment(1).requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.sd_not_available_page).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void chosenSortOrderIsStoredAndApplied() throws Exception {
        start();
        // The mode is stored under sort_mode. By size, descending, the order is b 3000, c 2000, a
        // 1000 bytes.
        menu(R.id.action_sort_size);
        assertEquals("size", PreferenceManager.getDefaultSharedPreferences(app()).getString("sort_mode", null));
        assertEquals(List.of("b.mp3", "c.3gpp", "a.amr"), names());
        // The ascending item flips the direction and stores it as is_ascending: a, c, b, by 1000,
        // 2000, 3000 bytes.
        menu(R.id.action_sort_ascending);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("is_ascending", false));
        assertEquals(List.of("a.amr", "c.3gpp", "b.mp3"), names());
        // Changing the mode keeps the direction, so durations of 5, 65 and 125 s give c, b, a in
        // ascending order; toggling again gives a, b, c.
        menu(R.id.action_sort_duration);
        assertEquals(List.of("c.3gpp", "b.mp3", "a.amr"), names());
        menu(R.id.action_sort_ascending);
        assertEquals(List.of("a.amr", "b.mp3", "c.3gpp"), names());
        // Back to date in descending order gives newest first, b, c, a; ascending then gives
        // oldest first, a, c, b.
        menu(R.id.action_sort_date);
        assertEquals(List.of("b.mp3", "c.3gpp", "a.amr"), names());
        menu(R.id.action_sort_ascending);
        assertEquals(List.of("a.amr", "c.3gpp", "b.mp3"), names());
    }

    private Menu openMenu() {
        // getMenuView is the activity's menu button; the popup it opens is read back through
        // ShadowPopupMenu.
        activity.getMenuView().performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void menuButtonOpensTheMenuWhoseSortItemsSort() throws Exception {
        start();
        Menu menu = openMenu();
        // Date is the checked sort when no mode has been stored yet.
        assertTrue(menu.findItem(R.id.action_sort_date).isChecked());
        // Size followed by ascending gives a.amr, c.3gpp, b.mp3, by 1000, 2000 and 3000 bytes.
        menu.performIdentifierAction(R.id.action_sort_size, 0);
        menu.performIdentifierAction(R.id.action_sort_ascending, 0);
        idle();
        assertEquals("size", PreferenceManager.getDefaultSharedPreferences(app()).getString("sort_mode", null));
        assertEquals(List.of("a.amr", "c.3gpp", "b.mp3"), names());
    }

    @Test
    public void selectIsOfferedWhenFilesAreListed() throws Exception {
        start();
        Menu menu = openMenu();
        // With files listed and no selection running, Select is shown and Select all is hidden;
        // choosing Select starts selection mode.
        assertTrue(menu.findItem(R.id.action_select).isVisible());
        assertFalse(menu.findItem(R.id.action_select_all).isVisible());
        menu.performIdentifierAction(R.id.action_select, 0);
        idle();
        assertTrue(activity.isFileViewActive());
    }

    @Test
    public void nextAfterAResortStepsFromThePlayingRowsNewPlace() throws Exception {
        start();
        // Plays row 0, b.mp3, then re-sorts by ascending size while it is still playing.
        tap(0);
        menu(R.id.action_sort_size);
        menu(R.id.action_sort_ascending);
        // b.mp3 plays, now last of a.amr, c.3gpp, b.mp3: next wraps to a.amr.
        click(R.id.btn_next);
        // a.amr's 125 s shows as 02:05, so Next followed the new order; in the old date order,
        // c.3gpp (00:05) would have come next.
        assertEquals("02:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
    }

    @Test
    public void tapPlaysWithTheBarAndSteps() throws Exception {
        start();
        // Tapping b.mp3 (65 s) shows the bar with a total of 01:05 and a seek bar whose maximum is
        // the duration in ms.
        tap(0);
        View bar = page.findViewById(R.id.bottom_clip_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("01:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        SeekBar seek = page.findViewById(R.id.bottom_slide_bar);
        assertEquals(65000, seek.getMax());
        // 2150 ms of clock takes the position past 2 s, so the current time reads 00:02.
        idleFor(2150);
        assertEquals("00:02", ((TextView) page.findViewById(R.id.current_slide_time)).getText().toString());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        // A drag: the thumb moves, and the listener hears it as the user's.
        listener.onStartTrackingTouch(seek);
        seek.setProgress(30000);
        listener.onProgressChanged(seek, 30000, true);
        listener.onStopTrackingTouch(seek);
        idleFor(200);
        // After 200 ms the progress is at least the 30000 ms sought, so the seek reached the
        // player.
        assertTrue(seek.getProgress() >= 30000);

        // The player area toggles pause. After 150 ms for the last update to land, the progress
        // stays put for a whole second.
        click(R.id.layout_player);
        idleFor(150);
        int paused = seek.getProgress();
        idleFor(1000);
        assertEquals(paused, seek.getProgress());
        // A second click resumes playback before the stepping starts.
        click(R.id.layout_player);

        // Next walks the date order b, c, a: first 00:05 for c.3gpp, then 02:05 for a.amr.
        click(R.id.btn_next);
        assertEquals("00:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        click(R.id.btn_next);
        assertEquals("02:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        // Next wraps from the last to the first, previous from the first to the last.
        click(R.id.btn_next);
        // From a.amr, Next wraps to b.mp3 (01:05); Previous then goes back to a.amr and then to
        // c.3gpp.
        assertEquals("01:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        click(R.id.btn_previous);
        assertEquals("02:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        click(R.id.btn_previous);
        assertEquals("00:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
    }

    @Test
    public void aPausedPlayerIsReleasedForAnotherFileAndAPlayingOneWithThePage() throws Exception {
        start();
        // b.mp3 is played and then paused, and its player is kept. Tapping c.3gpp releases that
        // paused player (state END) and starts a new one.
        tap(0);
        click(R.id.layout_player);
        MediaPlayer paused = (MediaPlayer) AppTestSupport.getField(files, "mediaPlayer");
        tap(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        MediaPlayer playing = (MediaPlayer) AppTestSupport.getField(files, "mediaPlayer");
        assertTrue(playing.isPlaying());
        // Destroying the activity releases the player that is playing as well.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void modeButtonCyclesAndTheEndAdvances() throws Exception {
        start();
        // c.3gpp (5 s) plays and the clock runs 6 s, past its end. With no mode chosen it stays on
        // c.3gpp, and the mode button is disabled.
        tap(1);
        idleFor(6000);
        // Until the mode is chosen, the end only pauses.
        assertEquals("00:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        assertFalse(page.findViewById(R.id.btn_mode).isEnabled());

        tap(0);
        // After b.mp3 is tapped, three clicks step through three modes, each announced by its own
        // toast.
        click(R.id.btn_mode);
        assertEquals(app().getString(R.string.only_current_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        click(R.id.btn_mode);
        assertEquals(app().getString(R.string.repeat_all_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        click(R.id.btn_mode);
        assertEquals(app().getString(R.string.loop_all_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // In loop-all mode, 66 s finishes b.mp3 (65 s) and moves on to c.3gpp (00:05); 6 s more
        // finishes that and moves on to a.amr (02:05).
        idleFor(66000);
        assertEquals("00:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
        idleFor(6000);
        assertEquals("02:05", ((TextView) page.findViewById(R.id.total_slide_time)).getText().toString());
    }

    @Test
    public void selectionByLongPressTapsAllAndBack() throws Exception {
        start();
        // A long press on c.3gpp starts selection with that row selected; the bottom menu shows,
        // and the title counts the selection.
        longPress(1);
        assertTrue(activity.isFileViewActive());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_menu_bar).getVisibility());
        assertEquals("1 selected", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        // While selecting, a tap toggles a row instead of playing it. btn_share, which opens the
        // rename dialog in later tests, is disabled with two rows selected and enabled again with
        // one.
        tap(2);
        assertEquals("2 selected", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertFalse(page.findViewById(R.id.btn_share).isEnabled());
        tap(2);
        assertTrue(page.findViewById(R.id.btn_share).isEnabled());
        // Select all picks all three rows; a second use clears the selection to 0.
        menu(R.id.action_select_all);
        assertEquals("3 selected", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        menu(R.id.action_select_all);
        assertEquals("0 selected", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());

        // Back leaves selection mode but stays on the files page, and taps play files again.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFileViewActive());
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(View.GONE, page.findViewById(R.id.bottom_menu_bar).getVisibility());
        tap(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_clip_bar).getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesScansAndReloads() throws Exception {
        start();
        longPress(0);
        // b.mp3 is selected and deleted once the dialog is confirmed. The file goes, its path
        // reaches the media scanner, the list reloads, and selection mode ends.
        click(R.id.btn_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.delete_file_msg), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitForFileWork();
        assertFalse(new File(dir, "b.mp3").exists());
        assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, "b.mp3").getAbsolutePath()));
        assertEquals(List.of("c.3gpp", "a.amr"), names());
        assertEquals(app().getString(R.string.delete_file_tip), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFileViewActive());
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesAnEmptyName() throws Exception {
        start();
        // Row 2 is a.amr. btn_share opens a rename dialog filled with the name minus its
        // extension.
        longPress(2);
        click(R.id.btn_share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText field = (android.widget.EditText) shadowOf(dialog).getView();
        assertEquals("a", field.getText().toString());
        // An empty name is refused: OK leaves a.amr as it was.
        field.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(dir, "a.amr").exists());

        longPress(2);
        click(R.id.btn_share);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("meeting.notes");
        // A name that contains a dot still gets the old extension added, so meeting.notes becomes
        // meeting.notes.amr.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(dir, "a.amr").exists());
        assertTrue(new File(dir, "meeting.notes.amr").exists());
        assertTrue(names().contains("meeting.notes.amr"));
        // With several dots, only the last part is kept as the extension.
        longPress(2);
        click(R.id.btn_share);
        assertEquals("meeting.notes", ((android.widget.EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void shareGivesSendForOneAndSendMultipleForSeveral() throws Exception {
        start();
        longPress(0);
        // btn_move sends b.mp3 through startActivityForResult as a single-stream ACTION_SEND of
        // type audio/mpeg, with a file-provider URI.
        click(R.id.btn_move);
        Intent one = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("audio/mpeg", one.getType());
        assertEquals("content://cn.fenvaro.soundrecorder.fileprovider/recordings/b.mp3",
                one.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Tapping c.3gpp adds it to the selection, so the two streams go out as
        // ACTION_SEND_MULTIPLE.
        tap(1);
        click(R.id.btn_move);
        Intent several = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void ringtoneAsksForPermissionAndTheWriteSettingsGrant() throws Exception {
        start();
        longPress(0);
        // btn_rename on b.mp3 takes the ringtone path; without the first required permission, it
        // requests that permission.
        click(R.id.btn_rename);
        String permission = MainActivity.REQUIRED_PERMISSIONS[0];
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(permission);
        // The grant arrives as request code 2 with result 0, PERMISSION_GRANTED. The app then asks
        // to change system settings for its own package.
        activity.onRequestPermissionsResult(2, new String[]{permission}, new int[]{0});
        idle();
        Intent grant = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + app().getPackageName(), grant.getDataString());
    }

    @Test
    public void grantedRingtoneIsRegisteredAndSet() throws Exception {
        // Registered under the media authority before start, so inserts into the media store reach
        // this fake.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        start();
        shadowOf(app()).grantPermissions(MainActivity.REQUIRED_PERMISSIONS);
        longPress(0);
        // With every permission granted, the ringtone is set at once. One row is inserted with the
        // display name and the ringtone flag, the 3000 bytes are copied to media-1, and the
        // default ringtone points at row 1.
        click(R.id.btn_rename);
        assertEquals(1, media.inserted.size());
        assertEquals("b.mp3", media.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(media.inserted.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(3000, new File(app().getCacheDir(), "media-1").length());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.toString().startsWith("content://media/"));
        assertTrue(ringtone.toString().endsWith("/1"));
        assertEquals(app().getString(R.string.saverringtone_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFileViewActive());

        // An .amr recording, a type that the name map does not know, is set too.
        longPress(2);
        click(R.id.btn_rename);
        // The second insert gets row 2, and the default ringtone follows it.
        assertEquals("a.amr", media.inserted.get(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE).toString().endsWith("/2"));
    }

    @Test
    public void filesBeingDeletedAreLeftOutOfAReload() throws Exception {
        start();
        // Swaps the hub's private operations for one whose scan callback waits on the latch, which
        // holds the delete job after its first file.
        FileActions hub = (FileActions) AppTestSupport.getField(files, "interactionHub");
        CountDownLatch release = new CountDownLatch(1);
        Field operations = FileActions.class.getDeclaredField("operations");
        operations.setAccessible(true);
        operations.set(hub, new FileOperations(new FileOperations.Callback() {
            @Override
            public void onFileScanned(String path) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onOperationFinished() {
                // Finishing is still passed on to the hub, so its pending work clears.
                hub.onOperationFinished();
            }
        }));
        // Selects b.mp3 and c.3gpp, then confirms the delete.
        longPress(0);
        tap(1);
        click(R.id.btn_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Waits up to about 2 s for b.mp3 to go, so that the job is blocked in its first scan.
        for (int i = 0; i < 200 && new File(dir, "b.mp3").exists(); i++) {
            Thread.sleep(10);
        }
        // b.mp3 is gone; c.3gpp is still on disk, but queued for deletion.
        assertTrue(new File(dir, "c.3gpp").exists());
        // A reload while the job waits: c.3gpp is still on disk but queued for deletion, so only
        // a.amr is listed.
        files.setSortOrder(dir.getPath(), new FileSorter());
        assertEquals(List.of("a.amr"), names());
        // Releasing the latch lets the job delete c.3gpp and finish.
        release.countDown();
        waitForFileWork();
        assertFalse(new File(dir, "c.3gpp").exists());
    }

    @Test
    public void renamingTheRecordingCarriesTheRecorderAlong() throws Exception {
        start();
        activity.getViewPager().setCurrentItem(0);
        View recorder = MainActivity.getFragment(0).requireView();
        // The clock runs 600 ms before record, 1000 ms of recording, then 400 ms after
        // delete_record_button; the new file then tops the list as Recording_001.mp3.
        idleFor(600);
        recorder.findViewById(R.id.record_button).performClick();
        idleFor(1000);
        recorder.findViewById(R.id.delete_record_button).performClick();
        idleFor(400);
        activity.getViewPager().setCurrentItem(1);
        idle();
        assertEquals("Recording_001.mp3", names().get(0));
        longPress(0);
        click(R.id.btn_share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("memo");
        // Renamed to memo, the file keeps .mp3, and the recorder page's player follows the new
        // name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(dir, "memo.mp3").exists());
        assertEquals("memo.mp3", SoundRecorderFragment.recordPlayer.getSampleFile().getName());
        // The recorder page's Play plays the renamed file.
        activity.getViewPager().setCurrentItem(0);
        recorder.findViewById(R.id.play_button).performClick();
        idle();
        // After Play, getPlayState is 1001, and the player's data source is the renamed memo.mp3.
        assertEquals(1001, SoundRecorderFragment.recordPlayer.getPlayState());
        MediaPlayer player = (MediaPlayer) AppTestSupport.getField(SoundRecorderFragment.recordPlayer, "mediaPlayer");
        assertEquals(DataSource.toDataSource(new File(dir, "memo.mp3").getAbsolutePath()), shadowOf(player).getDataSource());
    }
}
