package cn.fenvaro.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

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
     * test new storage: this points the storage back at that folder, as on a device, and empties it.
     */
    public static File recorderDir() {
        File dir = new File(SoundRecordPlayer.SOUND_RECORDER_DIR);
        String suffix = "/Android/data/" + app().getPackageName() + "/sound_recorder";
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(dir.getPath().substring(0, dir.getPath().length() - suffix.length())));
        dir.mkdirs();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        return dir;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets bindService reach a started RecorderService, as the system would. */
    public static RecorderService bindRecorderService() {
        RecorderService service = Robolectric.setupService(RecorderService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RecorderService.class), service.onBind(new Intent()));
        return service;
    }

    /** Starts MainActivity with intent (null for a plain start), its recorder service bound. */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        RecorderService.recordState = 0;
        bindRecorderService();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        idle();
        return controller;
    }
}
