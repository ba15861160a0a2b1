/*
 * Static helpers for the recorder's storage. They split names at the last dot, check whether
 * storage is mounted and whether an extension is supported, and build FileItem list entries with
 * size, date and, for files, a duration read from the media metadata. Existence checks look in
 * SoundRecordPlayer.SOUND_RECORDER_DIR.
 */
package base.app.audio.common;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.files.FileItem;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;

/** File names, the recorder's folder and the audio files in it. */
public class StorageUtils {
    /**
     * Compared with lower-cased extensions, so every entry here must be lower case.
     */
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "amr", "3gpp", "3gp", "mp3", "m4a", "aac", "wav", "ogg"));
    private static String currentTime = "";
    private static String extension = ".amr";

    /** "a.b.mp3" gives "mp3"; a name with no dot gives "". */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A name ending in a dot gives ""; a leading dot, as in ".nomedia", gives "nomedia".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** "a.b.mp3" gives "a.b"; a name with no dot is its own base name. */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True for the audio formats the recorder writes or the list plays. */
    public static boolean isSupportedAudio(String path) {
        // Only the last path segment is examined, so a dot in a folder name is ignored.
        return AUDIO_EXTENSIONS.contains(getExtension(new File(path).getName()).toLowerCase(Locale.ROOT));
    }

    /**
     * The list entry of file, with its length in milliseconds; null when filter refuses it, or
     * when it is hidden and showHidden is false.
     */
    public static FileItem createFileItem(File file, FilenameFilter filter, boolean showHidden) {
        // The filter gets the parent folder and the name, the same pair File.listFiles would pass
        // it.
        if ((filter != null && !filter.accept(file.getParentFile(), file.getName()))
                || (!showHidden && file.isHidden())) {
            return null;
        }
        FileItem item = new FileItem();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.isDirectory = file.isDirectory();
        item.size = file.length();
        item.modified = file.lastModified();
        // Only files are probed for a duration; directories skip the metadata read.
        if (!item.isDirectory) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata holds the duration as milliseconds text; when the key is missing
                // the duration is 0.
                item.duration = duration == null ? 0 : Long.parseLong(duration);
            } catch (RuntimeException e) {
                item.duration = 0;
            } finally {
                // release sits in its own catch so a failure there cannot replace the result.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return item;
    }

    /** True when the recorder's folder holds name + ext. */
    public static boolean isFileExists(String name, String ext) {
        // ext includes its dot. Example: "Rec_001" and ".amr" check for "Rec_001.amr".
        return new File(SoundRecordPlayer.SOUND_RECORDER_DIR, name + ext).exists();
    }

    /** The elapsed time the recorder page shows now. */
    public static void setCurrentTime(String time) {
        currentTime = time;
    }

    /** The extension of the recording being made. */
    public static void setExtension(String ext) {
        extension = ext;
    }
}
