package app.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ShareIntents {

    public static Intent createShareIntent(ArrayList<FileItem> files, Context context) {
        ArrayList<Uri> uris = new ArrayList();
        String mimeType = "*/*";
        for (FileItem item : files){
            if (item.isDirectory) continue;
            File file = new File(item.path);
            // This is overwritten for each file, so only the last file's type is kept; it is used
            // only when exactly one file is shared.
            mimeType = mimeTypeOf(item.name);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24){
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            }else {
                uri = Uri.fromFile(file);
            }
            uris.add(uri);
        }

        if (uris.size() == 0) return null;


        boolean multiple = uris.size() > 1;
        Intent shareIntent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        if (multiple) {
            shareIntent.setType("*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        return shareIntent;
    }

    // "SomeFile.txt" -> MIME type of "txt", or "*/*" if unknown
    private static String mimeTypeOf(String fileName) {
        String defType = "*/*", mimeType;
        int i = fileName.lastIndexOf('.');
        if (i == -1) return defType;
        String extension = fileName.substring(i + 1, fileName.length()).toLowerCase();
        mimeType = MimeTypes.fromExtension(extension);

        // .mtz theme packages get the MIUI type
        if (extension.equals("mtz"))
            mimeType = "application/miui-mtz";

        return mimeType != null ? mimeType : defType;
    }
}
