/*
 * Robolectric tests for two file-list helpers: the comparator that FileSorter gives, and the share
 * intents and MIME types that ShareIntents and FileActions derive from file names. Items are built
 * in memory by item(), with paths under SoundRecordPlayer.SOUND_RECORDER_DIR. Only the share test
 * prepares that folder on mounted storage, before it builds its intents.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.fenvaro.soundrecorder.AppTestSupport;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;

@RunWith(RobolectricTestRunner.class)
public class FileSorterAndTypesTest {

    /**
     * Builds a FileItem field by field, with its path in the recorder folder; no file is ever
     * created on disk.
     */
    private static FileItem item(String name, boolean directory) {
        FileItem item = new FileItem();
        item.name = name;
        item.path = new File(SoundRecordPlayer.SOUND_RECORDER_DIR, name).getPath();
        item.isDirectory = directory;
        return item;
    }

    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sorterPutsDirectoriesFirstAndComparesNamesWithoutCase() {
        // Two folders and three files in mixed case. Sorted, the folders come first as alpha then
        // Zeta, followed by A.mp3, b.amr, c.3gpp. This shows that case is ignored, since plain
        // character order would put Zeta before alpha.
        List<FileItem> items = new ArrayList<>(Arrays.asList(item("b.amr", false), item("Zeta", true),
                item("A.mp3", false), item("alpha", true), item("c.3gpp", false)));
        items.sort(new FileSorter().getComparator());
        assertEquals(Arrays.asList("alpha", "Zeta", "A.mp3", "b.amr", "c.3gpp"), names(items));
        // Names that differ only in case compare as equal, giving 0.
        assertEquals(0, new FileSorter().getComparator().compare(item("a.wav", false), item("A.wav", false)));
    }

    @Test
    public void shareIntentsAndMimeTypes() {
        // Points storage at the recorder folder and mounts it before any intent is built.
        AppTestSupport.recorderDir();
        Context context = RuntimeEnvironment.getApplication();
        Intent one = ShareIntents.createShareIntent(new ArrayList<>(Arrays.asList(item("take.amr", false))), context);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("audio/amr", one.getType());
        Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://cn.fenvaro.soundrecorder.fileprovider/recordings/take.amr", uri.toString());

        // The folder in the list is dropped: three items go in, but only two stream URIs come out.
        Intent several = ShareIntents.createShareIntent(new ArrayList<>(Arrays.asList(
                item("a.mp3", false), item("folder", true), item("b.3gpp", false))), context);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("*/*", several.getType());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        assertEquals("audio/mpeg", ShareIntents.createShareIntent(new ArrayList<>(Arrays.asList(item("a.MP3", false))), context).getType());
        assertEquals("*/*", ShareIntents.createShareIntent(new ArrayList<>(Arrays.asList(item("notes", false))), context).getType());
        assertNull(ShareIntents.createShareIntent(new ArrayList<>(Arrays.asList(item("folder", true))), context));

        // getMimeType maps .mp4 to an audio type, audio/mp4, rather than to a video type.
        assertEquals("audio/mp4", FileActions.getMimeType(new File("clip.mp4")));
        assertEquals("audio/mpeg", FileActions.getMimeType(new File("song.mp3")));
    }
}
