/*
 * Drives one sound recording and its playback. Recording calls go to RecorderService, while
 * playback runs on a MediaPlayer that this object creates and releases. A static state code (0, 1,
 * 1001, 1002, 1003) is shared by every instance and is changed through setPlayState, which tells
 * the PlaybackListener only when the code changes. Recording length comes from wall-clock times:
 * recordStartTime marks the start, pauseRecording stores the pause moment in lastTickTime, and the
 * next startRecording adds the gap to pausedDuration. syncRecordingState takes over a recording
 * the service already runs, and saveState and restoreState carry the sample path and length
 * through a Bundle.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;

import cn.fenvaro.soundrecorder.app.MyApplication;

import java.io.File;
import java.io.IOException;

public class SoundRecordPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Built when the class loads, so the application context must already exist; concatenating
     * with an empty string turns the File into its path text.
     */
    public static final String SOUND_RECORDER_DIR = MyApplication.getAppContext().getExternalFilesDir("sound_recorder") + "";
    // 0 stopped, 1 recording, 1001 playing, 1002 paused, 1003 completed
    private static int playState = 0;
    private final Context context;
    private PlaybackListener listener = null;
    private long startTime = 0;
    private int recordedSeconds = 0;
    /**
     * Wall-clock millis when the current recording began; 0 means none is being timed, and
     * getElapsedSeconds sets it back to 0 when nothing runs.
     */
    private long recordStartTime = 0;
    /**
     * Moment of the latest pause from pauseRecording; the next startRecording adds now minus this
     * value to pausedDuration.
     */
    private long lastTickTime = 0;
    /**
     * While true, the next startRecording sets a new timing base; stopRecording sets it back to
     * true.
     */
    public boolean firstRecord = true;
    private File sampleFile = null;
    private File outputDir = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Total paused millis, subtracted from elapsed time. Example: start at T, pause at T+10 s and
     * resume at T+15 s gives 5000, so at T+20 s the elapsed time is (20000 - 5000) / 1000 = 15
     * seconds.
     */
    public long pausedDuration = 0;

    public SoundRecordPlayer(Context ct) {
        context = ct;
        File cacheDir = MyApplication.getAppContext().getExternalCacheDir();
        // Without external cache storage the instance keeps outputDir null and does not sync with
        // the service.
        if (cacheDir == null) return;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        outputDir = cacheDir;
        if (recordStartTime != 0) {
            firstRecord = false;
        }
        syncRecordingState();
    }

    /**
     * progress is a fraction of the duration, so 0.25 of an 8000 ms clip seeks to 2000 ms; it acts
     * on the mediaPlayer field.
     */
    private void seekAndStart(float progress, MediaPlayer mp) {
        mediaPlayer.seekTo((int) (progress * mediaPlayer.getDuration()));
        mediaPlayer.start();
    }

    private void notifyPlayState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }

    }

    /**
     * Releasing and clearing the field makes repeat calls no-ops and makes startPlayback build a
     * new player.
     */
    public void stopPlayback() {
        if (mediaPlayer == null)
            return;

        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        setPlayState(0);
    }

    public void stopRecording() {
        // While the service is actively recording, the final length is measured now; while paused,
        // the value stored by pauseRecording is kept.
        if (RecorderService.recordState == 1) {
            recordedSeconds = (int) ((System.currentTimeMillis() - recordStartTime - pausedDuration) / 1000);
        }
        // Rounds a sub-second recording up, so a stopped recording reports a nonzero length, which
        // syncRecordingState checks.
        if (recordedSeconds == 0) {
            recordedSeconds = 1;
        }
        RecorderService.stopRecord(context);
        firstRecord = true;
        // Only moves the state out of recording; a playback state is left for stopPlayback to
        // change.
        if (playState == 1) {
            setPlayState(0);
        }
    }

    /**
     * Returns true when the service is recording (after taking over its start time and file), or
     * when nothing claims to record and either no sample exists or its length is nonzero. Returns
     * false when the state says recording but the service does not, or when a sample exists with a
     * length of 0.
     */
    public boolean syncRecordingState() {
        if (RecorderService.recordState == 1) {
            playState = 1;
            startTime = RecorderService.getRecordStartTime();
            // A new instance takes the service's start as its own, so the timer counts from it.
            if (recordStartTime == 0) {
                recordStartTime = startTime;
                firstRecord = false;
            }
            sampleFile = new File(RecorderService.getRecordingPath());
            return true;
        } else if (playState == 1) {
            return false;
        } else if (sampleFile == null || recordedSeconds != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stops both sides first, then deletes the held sample and the service's current file, which
     * may be the same file; the listener hears 0 even when the code was already 0.
     */
    public void deleteRecording() {
        stopAll();
        if (sampleFile != null) {
            sampleFile.delete();
            sampleFile = null;
            recordedSeconds = 0;
        }
        if (RecorderService.getRecordingPath() !=null) {
            new File(RecorderService.getRecordingPath()).delete();
        }
        notifyPlayState(0);
    }

    /**
     * Returns 0 unless the state is recording, so a level meter stays flat during playback or
     * pause.
     */
    public int getMaxAmplitude() {
        if (playState != 1) {
            return 0;
        }
        return RecorderService.getMaxAmplitude();
    }

    /**
     * Returns the output directory, not the sample file.
     */
    public String getSamplePath() {
        if (outputDir != null && outputDir.getAbsolutePath() != null) {
            return outputDir.getAbsolutePath();
        } else {
            return null;
        }
    }

    public int getRecordedSeconds() {
        return recordedSeconds;
    }

    /**
     * With isListener false the state changes silently and the listener is not told of the pause.
     */
    public void pausePlayback(boolean isListener) {

        if (mediaPlayer == null)
            return;
        mediaPlayer.pause();
        if (isListener) {
            setPlayState(1002);
        } else {
            playState = 1002;
        }
    }

    /**
     * Storing the pause moment lets the next startRecording add the paused gap; the length at
     * pause is floored to whole seconds, with 0 raised to 1.
     */
    public void pauseRecording() {
        if (RecorderService.recordState == 1) {
            lastTickTime = System.currentTimeMillis();
            RecorderService.pauseRecord(context);
            recordedSeconds = (int) ((lastTickTime - recordStartTime - pausedDuration) / 1000);
            if (recordedSeconds == 0) {
                recordedSeconds = 1;
            }
        }
    }

    /**
     * Position over duration, so 3000 ms into a 12000 ms clip gives 0.25.
     */
    public float getPlayProgress() {
        if (mediaPlayer != null)
            return (float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
        else
            return 0.0f;
    }

    /**
     * Checks in order: live recording, then the player position while playing or paused, then a
     * paused recording frozen at lastTickTime.
     */
    public int getElapsedSeconds() {
        if (RecorderService.recordState == 1) {
            return (int) ((System.currentTimeMillis() - recordStartTime - pausedDuration) / 1000);
        }

        if (playState == 1001 || playState == 1002) {
            if (mediaPlayer != null) {
                return mediaPlayer.getCurrentPosition() / 1000;
            }
        } else if (RecorderService.recordState == 2) {
            return (int) ((lastTickTime - recordStartTime - pausedDuration) / 1000);
        }
        // Reached when nothing is recording or playing, including a playback state with no player;
        // clearing recordStartTime lets syncRecordingState adopt the service's start time next.
        recordStartTime = 0;
        pausedDuration = 0;
        return 0;
    }

    /**
     * Changes only the path held in sampleFile and renames nothing on disk; the name is used as
     * given, with no extension added.
     */
    public void setSampleName(String sName) {
        if (sampleFile == null) {
            return;
        }

        // Skipped while recording or playing, as well as for an empty name or an unchanged path.
        if (playState == 1 || playState == 1001) {
            return;
        }
        if (TextUtils.isEmpty(sName))
            return;
        String oldname = sampleFile.getAbsolutePath();
        File newfile = new File(sampleFile.getParent() + "/" + sName);
        if (TextUtils.equals(oldname, newfile.getAbsolutePath()))
            return;
        sampleFile = newfile;
    }

    /**
     * Renames the service's current recording on disk and keeps its extension: ".../a.m4a" renamed
     * to "b" becomes ".../b.m4a".
     */
    public void renameSample(String name) {
        if (RecorderService.getRecordingPath() == null) {
            return;
        }

        if (playState == 1) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        String oldname = RecorderService.getRecordingPath();
        String extension = oldname.substring(oldname.lastIndexOf('.'));
        File newfile = new File(new File(RecorderService.getRecordingPath()).getParent() + "/" + name + extension);
        if (TextUtils.equals(oldname, newfile.getAbsolutePath()))
            return;
        // sampleFile follows the new path only when the rename succeeded.
        boolean renamed = new File(RecorderService.getRecordingPath()).renameTo(newfile);
        if (renamed) {
            sampleFile = newfile;
        }

    }

    public void reset() {
        // Sets the static code to 0 directly and notifies below, so the listener hears 0 even if
        // the code was already 0.
        stopAll();
        recordedSeconds = 0;
        sampleFile = null;
        playState = 0;

        // Retries finding the cache directory the constructor may have missed; if there is still
        // none, the method returns before notifying.
        if (outputDir == null) {
            File cacheDir = MyApplication.getAppContext().getExternalCacheDir();
            if (cacheDir == null) return;
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            outputDir = cacheDir;
        }
        notifyPlayState(0);
    }

    //恢复数据
    public void restoreState(Bundle recorderState) {

        // Keys match those written by saveState; a missing path or length leaves the current state
        // untouched.
        String samplePath = recorderState.getString("sample_path");
        if (samplePath == null) {
            return;
        }
        // -1 is the default, so it means the length key was absent.
        int samplelength = recorderState.getInt("sample_length", -1);
        if (samplelength == -1) {
            return;
        }
        File file = new File(samplePath);
        if (!file.exists()) {
            return;
        }
        // Nothing to do if this file is already the held sample.
        if (sampleFile != null
                && sampleFile.getAbsolutePath().compareTo(file.getAbsolutePath()) == 0) {
            return;
        }
        // Runs before sampleFile is reassigned, so it removes the current files and not the
        // restored one. When the restored file is the service's own recording, it only stops.
        if (file.getAbsolutePath().equals(RecorderService.getRecordingPath())) {
            stopAll();
        } else {
            deleteRecording();
        }
        sampleFile = file;
        recordedSeconds = samplelength;
        notifyPlayState(0);
    }

    public File getSampleFile() {
        if (sampleFile == null) {
            return null;
        } else {
            return sampleFile;
        }
    }

    /**
     * Releasing here means the next startPlayback sees state 1003 rather than 1002 and builds a
     * new player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer == null)
            return;
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        setPlayState(1003);
    }

    /**
     * Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
     * listeners receive code 1.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopAll();
        notifyError(1);
        return true;
    }

    //保存数据
    public void saveState(Bundle recorderState) {
        // With no sample nothing is stored, which restoreState then reads as a missing path.
        if (sampleFile == null) {
            return;
        }
        recorderState.putString("sample_path", sampleFile.getAbsolutePath());
        recorderState.putInt("sample_length", recordedSeconds);
    }

    public void startRecorder() {
        RecorderService.startRecorder(context);
    }

    /**
     * Unlike pauseRecording, this only forwards to the service and updates none of the timing
     * fields.
     */
    public void pauseRecorder() {
        RecorderService.pauseRecord(context);
    }

    /**
     * Codes used in this class: 1 for an I/O or player error, 2 when the data source is rejected
     * as an invalid argument.
     */
    public void notifyError(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public void setListener(PlaybackListener mPlaybackListener) {
        listener = mPlaybackListener;
    }

    /**
     * An unchanged state is not announced again, so listeners hear only transitions.
     */
    public void setPlayState(int state) {
        if (state == playState) {
            return;
        }
        playState = state;
        notifyPlayState(state);
    }

    public void startPlayback(boolean isListener, float progress) {
        // A paused player is resumed in place. startTime is backdated by the current position (now
        // 50000 with position 3000 gives 47000), then playback seeks to progress.
        if (getPlayState() == 1002) {
            startTime = System.currentTimeMillis() - mediaPlayer.getCurrentPosition();
            mediaPlayer.seekTo((int) (progress * mediaPlayer.getDuration()));
            mediaPlayer.start();
            setPlayState(1001);
            return;
        }

        mediaPlayer = new MediaPlayer();
        // The service's current recording is the default source; with isListener true the held
        // sample file takes its place when one exists.
        String path = RecorderService.getRecordingPath();
        if (!isListener) {
            path = RecorderService.getRecordingPath();
        } else if (getSampleFile() != null) {
            path = getSampleFile().getAbsolutePath();
        }
        if (path == null) {
            return;
        }
        try {
            if (path != null) {
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(mp -> seekAndStart(progress, mp));

            // If prepare throws IllegalStateException, one fresh player is built and prepared; an
            // exception from that retry falls to the outer catches.
            try {
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            }
        } catch (IllegalArgumentException e) {
            notifyError(2);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } catch (IOException e) {
            notifyError(1);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        } catch (NullPointerException e) {
            notifyError(1);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        startTime = System.currentTimeMillis();
        setPlayState(1001);

    }

    //开始录音
    public void startRecording(int outputfileformat, String extension, String filename, boolean canChangePauseState, long limit) {
        // The second and third arguments are joined in that order into the single name the service
        // receives.
        RecorderService.startRecording(context, outputfileformat,
                extension + filename, canChangePauseState, limit);
        // The first start sets the timing base, which makes the gap below 0; a later start, after
        // pauseRecording, adds the time since lastTickTime to pausedDuration.
        long currentTimeMillis = System.currentTimeMillis();
        startTime = currentTimeMillis;
        if (firstRecord) {
            recordStartTime = startTime;
            lastTickTime = startTime;
            pausedDuration = 0;
            firstRecord = false;
        }
        pausedDuration += currentTimeMillis - lastTickTime;
        // Takes over the service's state and file, and tells the listener that recording runs.
        if (RecorderService.recordState == 1) {
            syncRecordingState();
            notifyPlayState(1);
        }
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Recording is stopped before playback.
     */
    public void stopAll() {
        stopRecording();
        stopPlayback();
    }

    /**
     * Receives the state codes listed on playState, and error codes 1 or 2 from notifyError.
     */
    public interface PlaybackListener {
        void onStateChanged(int playState);

        void onError(int error);
    }
}
