/*
 * Estimates how many seconds of recording are left from the free space in the recorder folder and
 * an optional file-size limit, turning bytes into seconds with the bit rate. remainingTime also
 * records which bound is nearer, and limitReason reports it, so call limitReason after
 * remainingTime. reset clears the limit between recordings.
 */
package base.app.audio.common;

import android.os.StatFs;

import java.io.File;

import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;

/**
 * Works out how long the recording can go on: until the disk is full, or until the file reaches
 * its size limit, whichever comes first, and which of the two it is.
 */
public class RecordStateHolder {
    public static final int SIZE_LIMIT = 1;
    public static final int DISK_SPACE = 2;
    /** Space kept free on the disk, in bytes. */
    private static final long RESERVED_BYTES = 1024 * 1024;

    /**
     * Default until setBitRate is called; used only to turn bytes into seconds.
     */
    private int bitRate = 16384;
    private File file;
    private long maxFileSize = -1;
    private int limitReason = DISK_SPACE;

    /** Forgets the size limit of the last recording. */
    public void reset() {
        file = null;
        maxFileSize = -1;
        limitReason = DISK_SPACE;
    }

    /** Asked on every tick of a recording, so it only reads the folder's file system. */
    private static long availableBytes() {
        StatFs fs = new StatFs(SoundRecordPlayer.SOUND_RECORDER_DIR);
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    /** True while the disk has more room than it keeps free. */
    public boolean hasDiskSpace() {
        new File(SoundRecordPlayer.SOUND_RECORDER_DIR).mkdirs();
        return availableBytes() > RESERVED_BYTES;
    }

    /** The recording's bit rate, in bits a second. */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFileSizeLimit(File file, long maxFileSize) {
        this.file = file;
        this.maxFileSize = maxFileSize;
    }

    /** Seconds of recording left; 0 or less means none. */
    public long remainingTime() {
        // Turns bits into bytes, with a floor of 1 so the division cannot be by zero. Example:
        // 16384 bit/s gives 2048 bytes/s, so 3 MiB available minus the 1 MiB reserve gives 1024
        // seconds.
        long bytesPerSecond = Math.max(1, bitRate / 8);
        long diskSeconds = (availableBytes() - RESERVED_BYTES) / bytesPerSecond;
        limitReason = DISK_SPACE;
        // A limit counts only after setFileSizeLimit has given a file and a positive size. The
        // file's current length is subtracted, so the estimate shrinks as the file grows.
        if (file != null && maxFileSize > 0) {
            long fileSeconds = (maxFileSize - file.length()) / bytesPerSecond;
            // A tie goes to DISK_SPACE.
            if (fileSeconds < diskSeconds) {
                limitReason = SIZE_LIMIT;
                return fileSeconds;
            }
        }
        return diskSeconds;
    }

    /** Why remainingTime ends: SIZE_LIMIT (1) or DISK_SPACE (2). */
    public int limitReason() {
        return limitReason;
    }
}
