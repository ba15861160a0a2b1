/*
 * Looks for the cached icon file and decodes it on the calling thread. On a miss, or when the file
 * does not decode, each call starts its own thread that streams the icon URL into that same file,
 * decodes it and posts the outcome to the main looper. The return value and the callback exclude
 * each other: a non-null return means the callback never runs.
 */
package net.fenvaro.android.xmlparser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Loads a gift's icon from the cache folder, or downloads it there. */
public class ImageLoader {

    public interface Callback {
        void onLoaded(String url, Bitmap bitmap);
    }

    /**
     * Returns the cached icon at once. Without one it returns null, downloads the icon on another
     * thread into the cache, and hands the result (null on failure) to callback on the main thread.
     */
    public Bitmap loadIcon(String cachePath, GiftItem item, Callback callback) {
        File file = new File(cachePath, item.getPackageName() + ".png");
        // A file that exists but does not decode falls through and is downloaded again,
        // overwriting it.
        if (file.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        final String url = item.getIconUrl();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            if (url != null) {
                try {
                    // Creates the cache folder on first use; if that fails, opening the output
                    // stream throws and ends up in the catch.
                    file.getParentFile().mkdirs();
                    try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The file stays even when it holds no image, and the callback then gets null.
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                } catch (Exception e) {
                    // Removes a partly written file so a later call does not find a truncated icon
                    // in the cache.
                    file.delete();
                }
            }
            final Bitmap result = bitmap;
            // The callback always runs on the main thread, also when url was null or the download
            // failed, and then gets a null bitmap.
            mainHandler.post(() -> callback.onLoaded(url, result));
        }).start();
        return null;
    }
}
