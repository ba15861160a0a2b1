/*
 * A bound service that keeps the single MediaRecorder and its output stream in static fields, so
 * screens can use the static controls without binding; only the player and the binder belong to an
 * instance. startRecording moves the state from 0 to 1, pauseRecord sets 2, startRecorder sets 3,
 * and startRecording's resume branch returns to 1. stopRecord or a recorder error returns it to 0.
 * Every change goes through setState, which refreshes the home-screen widget. Failures go out as
 * error_code broadcasts on ACTION_CONTROL.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.fenvaro.soundrecorder.R;

/**
 * Records with MediaRecorder into SoundRecordPlayer.SOUND_RECORDER_DIR, keeps the recorder's
 * state for every screen, and turns the widget's buttons into the recorder page's broadcast.
 */
public class RecorderService extends Service {
    public static final String ACTION_CONTROL = "com.android.soundrecorder.broadcast";
    /** 0 idle, 1 recording, 2 paused, 3 asking whether to discard. */
    public static int recordState = 0;

    /**
     * Null whenever no recorder is live; the null checks in the static controls rely on this.
     */
    private static MediaRecorder recorder;
    private static FileOutputStream output;
    /**
     * Still set after stopRecord, so the last file keeps its path; setRecordingPath replaces it.
     */
    private static String recordingPath;
    private static long recordStartTime;

    private final ServiceBinder binder = new ServiceBinder();
    private SoundRecordPlayer player;

    public class ServiceBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new SoundRecordPlayer(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A widget button: its action_type goes to the recorder page as is_change_ui. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without action_type is ignored. START_NOT_STICKY means the system does not
        // restart the service after killing it.
        if (intent != null && intent.hasExtra("action_type")) {
            sendControl(this, new Intent().putExtra("is_change_ui", intent.getIntExtra("action_type", 0)));
        }
        return START_NOT_STICKY;
    }

    private static void sendControl(Context context, Intent intent) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(intent.setAction(ACTION_CONTROL).setPackage(context.getPackageName()));
    }

    private static void setState(Context context, int state) {
        recordState = state;
        SoundRecordWidget widget = SoundRecordWidget.getInstance();
        // The widget shows the file name while a recording is active, and the app name otherwise.
        widget.setTitle(context, state == 0 || recordingPath == null
                ? context.getString(R.string.app_name) : new File(recordingPath).getName());
        widget.updateWidget(context, state);
    }

    /**
     * Resumes a paused recording, or starts fileName (name and extension) in outputFormat, a
     * MediaRecorder.OutputFormat: AMR_NB, AMR_WB, THREE_GPP or MPEG_4. limit is the largest file
     * in bytes, -1 for none.
     */
    public static void startRecording(Context context, int outputFormat, String fileName, boolean highQuality, long limit) {
        // Any non-idle state with a live recorder leads to resume, state 3 included.
        if (recorder != null && recordState != 0) {
            recorder.resume();
            setState(context, 1);
            return;
        }
        File dir = new File(SoundRecordPlayer.SOUND_RECORDER_DIR);
        dir.mkdirs();
        // fileName is used as given, so it must carry its extension. FileOutputStream truncates an
        // existing file of that name.
        File file = new File(dir, fileName);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: source, then format, then encoder settings, output
            // file and prepare.
            recorder.setOutputFormat(outputFormat);
            setEncoding(recorder, outputFormat, highQuality);
            // Only a positive limit is applied, so -1 leaves the size unbounded.
            if (limit > 0) {
                recorder.setMaxFileSize(limit);
            }
            output = new FileOutputStream(file);
            // The stream stays open in output until releaseRecorder, because the recorder writes
            // to its descriptor.
            recorder.setOutputFile(output.getFD());
            // A runtime error ends the recording: it frees the recorder, sets the state to idle
            // and sends error_code 2. The partial file is kept.
            recorder.setOnErrorListener((mr, what, extra) -> {
                releaseRecorder();
                setState(context, 0);
                sendControl(context, new Intent().putExtra("error_code", 2));
            });
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            file.delete();
            sendControl(context, new Intent().putExtra("error_code", 1));
            return;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            // The microphone is taken, by a call or another recorder.
            releaseRecorder();
            file.delete();
            sendControl(context, new Intent().putExtra("error_code", 3));
            return;
        }
        // Set only after start succeeds, so a failed attempt leaves the previous path.
        recordingPath = file.getAbsolutePath();
        recordStartTime = System.currentTimeMillis();
        setState(context, 1);
    }

    /** The encoder, sample rate and bit rate that go with a format and quality. */
    static void setEncoding(MediaRecorder recorder, int outputFormat, boolean highQuality) {
        switch (outputFormat) {
            case MediaRecorder.OutputFormat.AMR_WB:
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncodingBitRate(23850);
                break;
            case MediaRecorder.OutputFormat.THREE_GPP:
            case MediaRecorder.OutputFormat.MPEG_4:
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(highQuality ? 44100 : 22050);
                recorder.setAudioEncodingBitRate(highQuality ? 128000 : 64000);
                break;
            default:
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncodingBitRate(12200);
                break;
        }
    }

    private static void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }

    public static void pauseRecord(Context context) {
        if (recorder == null) {
            return;
        }
        // Only a recorder that is recording gets paused, yet the state becomes 2 in every case.
        if (recordState == 1) {
            recorder.pause();
        }
        setState(context, 2);
    }

    /** The recording is asked about (kept or discarded) while it stays paused. */
    public static void startRecorder(Context context) {
        if (recorder != null) {
            setState(context, 3);
        }
    }

    /** Ends the recording; the file is kept unless the page has marked it for deletion. */
    public static void stopRecord(Context context) {
        if (recorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was written.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any sound was taken: there is nothing to keep.
            new File(recordingPath).delete();
        }
        releaseRecorder();
        // The deletion runs after releaseRecorder has closed the stream. The isDeleteRecord
        // preference defaults to keeping the file.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isDeleteRecord", false)) {
            new File(recordingPath).delete();
        }
        setState(context, 0);
    }

    public static int getMaxAmplitude() {
        // Returns 0 while paused or idle, so a level meter falls flat.
        return recorder != null && recordState == 1 ? recorder.getMaxAmplitude() : 0;
    }

    public static long getRecordStartTime() {
        return recordStartTime;
    }

    public static String getRecordingPath() {
        return recordingPath;
    }

    public static void setRecordingPath(String path) {
        recordingPath = path;
    }

    public SoundRecordPlayer getPlayer() {
        return player;
    }

    /** The page is gone: playback and recording end. */
    public void release() {
        player.stopAll();
    }
}
