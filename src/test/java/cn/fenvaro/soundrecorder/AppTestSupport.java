/*
 * Static helpers that the Robolectric tests share to play the device and the system. recorderDir
 * and recordingDevice prepare storage, free space, the microphone permission and media durations,
 * and bindRecorderService registers a started service so that bindService reaches it. idle and
 * idleFor run the paused main looper, and startMain resets the app's static state before it builds
 * MainActivity. setStatic, getStatic and getField reach private fields by reflection and turn any
 * reflection failure into an AssertionError, so the test fails at once. Tests call recorderDir or
 * recordingDevice before startMain, so the app finds its storage ready when it starts.
 */
package cn.fenvaro.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;

import base.app.audio.common.ClickUtils;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;

/** The host's part for the app's tests: binding the recorder service and running the looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * SOUND_RECORDER_DIR is fixed by the first test that reads it, while the sandbox gives every
     * test new storage: this points the storage back at that folder, as on a device, mounts it
     * and empties the folder.
     */
    public static File recorderDir() {
        File dir = new File(SoundRecordPlayer.SOUND_RECORDER_DIR);
        // The tail that SOUND_RECORDER_DIR must end with for the cut below to leave the storage
        // root.
        String suffix = "/Android/data/" + app().getPackageName() + "/sound_recorder";
        // Cutting that tail off the fixed path gives the storage root: for example, a path ending
        // in /Android/data/<package>/sound_recorder is cut back to the part before /Android. That
        // root is then set as the shadow's public storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(dir.getPath().substring(0, dir.getPath().length() - suffix.length())));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs runs first so that listFiles below returns an array rather than null in a fresh
        // sandbox.
        dir.mkdirs();
        // Only plain files and empty folders are removed, because delete does nothing on a folder
        // that still has content.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        return dir;
    }

    /**
     * A device ready to record: mounted storage with room, the microphone granted, and media
     * files that the host's player can read (65 s long).
     */
    public static File recordingDevice() {
        File dir = recorderDir();
        // Registers the folder with 100000 blocks in total, free and available, so that free-space
        // checks pass.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        // Every data source reports 65000 ms, the 65 s named above, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return dir;
    }

    /**
     * Runs every task due now on the main looper, without moving the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock forward by millis and runs each posted task as its time comes. For example,
     * idleFor(2150) lets tasks due at 1000 and 2000 ms fire.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets bindService reach a started RecorderService, as the system would. */
    public static RecorderService bindRecorderService() {
        // setupService creates the service, so the instance returned is the same one whose binder
        // is registered below.
        RecorderService service = Robolectric.setupService(RecorderService.class);
        // Registers the service's binder for its component, so a bindService call for
        // RecorderService hands that binder to the connection.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RecorderService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Writes a static field whether or not it is private; a missing field fails the test with an
     * AssertionError.
     */
    static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object getStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field inherited from a superclass
     * is not found and the test fails.
     */
    public static Object getField(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity with intent (null for a plain start), its recorder service bound. */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        // The sandbox keeps static state from test to test; a new process would not.
        RecorderService.recordState = 0;
        // The recorder, its path, the player's state and the last click time are reset as well, so
        // nothing an earlier test left behind carries into this one.
        setStatic(RecorderService.class, "recorder", null);
        setStatic(RecorderService.class, "recordingPath", null);
        setStatic(SoundRecordPlayer.class, "playState", 0);
        setStatic(ClickUtils.class, "lastClickTime", -1L);
        // Registered before the activity is built, so any bind the activity makes while it is
        // being set up is answered.
        bindRecorderService();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idle() then runs whatever those steps posted.
        controller.setup();
        idle();
        return controller;
    }
}
