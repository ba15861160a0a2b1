/*
 * Deletes whole file trees on a background thread and renames files in place, reporting each
 * changed path through Callback. delete marks its paths in a shared synchronized set before the
 * thread starts and clears them only after the whole batch is gone, so validateName and isDeleting
 * answer true for the entire run. renaming is a volatile flag that is true only inside rename. For
 * delete, Callback methods run on the worker thread, not on the caller's thread.
 */
package app.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Deletes and renames files for FileActions. Deleting runs on its own thread; the paths it is
 * deleting stay marked until it ends, so a reload in the meantime can leave them out.
 */
public class FileOperations {
    private final Callback callback;
    /**
     * Synchronized because delete's worker removes paths while other threads query them.
     */
    private final Set<String> deleting = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean renaming;

    public interface Callback {
        /** A path changed on disk and should be scanned again. */
        void onFileScanned(String path);

        /** The last operation has ended. */
        void onOperationFinished();
    }

    public FileOperations(Callback callback) {
        this.callback = callback;
    }

    /** Deletes the items on another thread, then reports each path and the end. */
    public void delete(List<FileItem> items) {
        // Copied so later changes to the caller's list cannot reach the worker.
        final List<FileItem> list = new ArrayList<>(items);
        for (FileItem item : list) {
            // Marked before the thread starts, so a query made right after delete returns already
            // sees them.
            deleting.add(item.path);
        }
        new Thread(() -> {
            for (FileItem item : list) {
                deleteFile(new File(item.path));
                callback.onFileScanned(item.path);
            }
            // Cleared only after the whole batch, so a path stays marked even after its own file
            // is gone.
            for (FileItem item : list) {
                deleting.remove(item.path);
            }
            callback.onOperationFinished();
        }).start();
    }

    /**
     * Works depth first, deleting children before their folder, because File.delete fails on a
     * non-empty directory. listFiles gives null for a plain file, which ends the recursion; the
     * result of each delete is not checked.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** Renames the item's file to newName in the same folder; false if that fails or is taken. */
    public boolean rename(FileItem item, String newName) {
        renaming = true;
        try {
            File file = new File(item.path);
            File target = new File(file.getParentFile(), newName);
            // Refuses a name containing a separator, which would leave the folder, and refuses an
            // existing target; renameTo runs only when both checks pass. Example: "a/b.mp3"
            // returns false without touching the disk.
            if (newName.contains(File.separator) || target.exists() || !file.renameTo(target)) {
                return false;
            }
            // Reports the old path first so it drops out of scans, then points the item at the new
            // file and reports that path.
            callback.onFileScanned(item.path);
            item.path = target.getAbsolutePath();
            callback.onFileScanned(item.path);
            return true;
        } finally {
            renaming = false;
        }
    }

    /** True while path is being deleted. */
    public boolean validateName(String path) {
        return deleting.contains(path);
    }

    public boolean isDeleting() {
        return !deleting.isEmpty();
    }

    public boolean isRenaming() {
        return renaming;
    }
}
