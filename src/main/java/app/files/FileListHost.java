/*
 * Hooks that FileActions uses to reach the list screen: finding items by position, opening or
 * picking a file, marking rows, redrawing, running code on the UI thread and applying a sorter to
 * a folder.
 */
package app.files;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public interface FileListHost {

    Context getContext();

    void startActivityForResult(Intent intent, int requestCode);

    FileItem getItem(int position);

    void onFilePicked(FileItem item);

    void onItemOpen(FileItem item, int position);

    void runOnUi(Runnable r);

    void setItemSelected(boolean isSelected, int position);

    void refreshView();

    void notifyDataChanged();

    View findItemView(int selectedItemPos);

    boolean setSortOrder(String folder, FileSorter sorter);
}
