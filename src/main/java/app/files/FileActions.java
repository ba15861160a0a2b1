/*
 * Handles taps, long presses and the file commands of the recordings list: delete, rename, share
 * and set as ringtone. It reaches the list screen through the FileListHost it is given and through
 * the file list tab at index 1 of MainActivity's static pager adapter. Delete and rename work goes
 * to a FileOperations that reports back through the Callback methods. The selection list is filled
 * only by restoreSelection from FileListAdapter's checked map, so it has to run before the
 * commands that read getSelectedItems.
 */
package app.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.FileViewFragment;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class FileActions implements FileOperations.Callback {

    /**
     * Supplies items by position, the list view and the UI hooks; every list redraw or re-sort
     * started here goes through it.
     */
    private FileListHost host;
    private Context context;
    private ListView listView;
    /**
     * Live list handed out by getSelectedItems. Only restoreSelection fills it; clearSelection,
     * resetSelection and restoreSelection empty it.
     */
    private ArrayList<FileItem> selectedItems = new ArrayList<>();
    /**
     * Null until setClickMode is called, and the click handlers treat null the same as View.
     */
    private ClickMode clickMode;
    private FileOperations operations;
    private ProgressDialog progressDialog;
    private FileSorter sorter;
    /**
     * Folder passed to host.setSortOrder by refresh; null until setCurrentFolder is called.
     */
    private String currentFolder;

    public enum ClickMode {View, Pick}

    public FileActions(FileListHost host) {
        this.host = host;
        // setupList needs only host, so it can run before context is assigned.
        setupList();
        operations = new FileOperations(this);
        sorter = new FileSorter();
        this.context = host.getContext();
    }

    private void scanMedia(String path) {
        if (path == null) return;
        // The scanner's completion callback is empty, so nothing waits for or reacts to the scan.
        MediaScannerConnection.scanFile(
                context, new String[]{path}, null,
                (p, uri) -> {
                }
        );
    }

    private void openItem(FileItem item, int position) {
        host.onItemOpen(item, position);
    }
    public static void saveAsRingtone(Activity activity, FileItem fileItem, FileListHost host) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // From API 29 a previous copy with the same name in Music/sound_recorder is deleted before
        // a new media entry is made for it.
        if (Build.VERSION.SDK_INT >= 29) {
            File existing = new File("/storage/emulated/0/Music/sound_recorder"+"/"+fileItem.name);
            if (existing.exists()){
                existing.delete();
            }
        }
        File file = new File(fileItem.path);
        String mimeType = getMimeType(file);
        ContentValues cv = new ContentValues();
        // Below API 29 the entry points at the file's own path through DATA. From API 29 it gets a
        // relative folder instead, and the bytes are copied in after the insert.
        if (sdk < 29){
            cv.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }else {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/sound_recorder"+"/");
        }
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileItem.name);
        cv.put(MediaStore.MediaColumns.TITLE, fileItem.name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // Flags the entry as a ringtone only, not as a notification, alarm or music track.
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        cv.put(MediaStore.Audio.Media.IS_ALARM, false);
        cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Remove any existing entry for the file before inserting it again
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A null content URI for the path goes straight to the failure toast in the else branch.
        if (uri != null) {
            ContentResolver resolver = activity.getContentResolver();
            try {
                if (sdk < 29){
                    //delete 砍掉重练
                    resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                }else {
                    resolver.delete(uri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"Music/sound_recorder"+"/", fileItem.name});
                }
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.saverringtone_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            // From here the variable holds the new entry's URI rather than the collection's.
            uri = resolver.insert(uri, cv);
            if (uri == null){
                uri = Uri.fromFile(file);
            }
            if (uri == null) {
                // failed to insert in db
                Toast.makeText(activity, activity.getString(R.string.saverringtone_failure), Toast.LENGTH_SHORT).show();
                return;
            }
            // From API 29 the new entry holds no bytes yet, so the file is copied into it in
            // 1024-byte chunks. A failed copy sets no ringtone.
            if (sdk >= 29){
                // The try-with-resources block closes both streams, even when a read or write
                // throws.
                try (OutputStream stream = resolver.openOutputStream(uri);
                     FileInputStream inputStream = new FileInputStream(file)) {
                    // A null output stream skips the copy without a message, and the ringtone is
                    // still set afterwards.
                    if (stream != null) {
                        byte buffer[] = new byte[1024];
                        int length = 0;
                        while ((length = inputStream.read(buffer)) != -1){
                            stream.write(buffer, 0, length);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getString(R.string.saverringtone_failure), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Makes this entry the default phone ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(activity, activity.getString(R.string.saverringtone_success), Toast.LENGTH_SHORT).show();
            // Refresh the file list
            if (host != null) {
                ((FileViewFragment) MainActivity.pagerAdapter.getItem(1)).refreshView(false);
            }
        }else {
            Toast.makeText(activity, activity.getString(R.string.saverringtone_failure), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupList() {
        listView = (ListView) host.findItemView(R.id.list_view);
        listView.setLongClickable(false);
        listView.setOnItemClickListener(this::onItemClick);
        // The long-click listener returns true, which consumes the press so no item click follows
        // it.
        listView.setOnItemLongClickListener((adapterView, view, position, id) -> onItemLongClick(adapterView, view, position, id));
    }

    private boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        onItemLongPress(adapterView, view, position, id);
        return true;
    }
    /**
     * Directories are ignored. In Pick mode a file is handed to the host as a pick; in any other
     * mode, including a null clickMode, it is opened.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = host.getItem(position);
        if (item == null) {
            return;
        }

        if (!item.isDirectory) {
            if (clickMode == ClickMode.Pick) {
                host.onFilePicked(item);
            } else {
                openItem(item, position);
            }
        }
    }
    /**
     * Routes the same way as onItemClick, except that outside Pick mode the file is marked
     * selected instead of opened.
     */
    public void onItemLongPress(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = host.getItem(position);
        if (item == null) {
            return;
        }

        if (!item.isDirectory) {
            if (clickMode == ClickMode.Pick) {
                host.onFilePicked(item);
            } else {
                selectItem(item, position);
            }
        }
    }

    /**
     * Only asks the host to mark the row. The item is not added to selectedItems here;
     * restoreSelection rebuilds that list from FileListAdapter's checked map.
     */
    private void selectItem(FileItem item, int position) {
        host.setItemSelected(true, position);
    }

    public void deleteSelected() {
        confirmDelete(getSelectedItems());
    }

    private void confirmDelete(ArrayList<FileItem> selectedItems) {
        // Snapshot of the selection for the pending delete
        final ArrayList<FileItem> items = new ArrayList<>(selectedItems);

        // An empty selection shows no dialog. The copy keeps the pending delete fixed even if the
        // shared selection list is cleared before OK is pressed.
        if (selectedItems.size() > 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(context.getString(R.string.delete_file_msg))
                    .setPositiveButton(R.string.dialog_ok,
                            (dialog, which) -> performDelete(items, dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            alertDialog.show();
        }

    }

    /**
     * The dialog and button index are unused. FileOperations does the delete and reports
     * completion through the Callback methods.
     */
    private void performDelete(ArrayList items, DialogInterface dialog, int which) {
        operations.delete(items);
    }

    /**
     * Renames the first selected item. The name is split at its last dot: the part before is
     * editable and the part after is kept as the extension. So "rec.wav" shows "rec" and keeps
     * "wav", and "a.b.wav" gives "a.b" and "wav". A name with no dot leaves both parts empty.
     */
    public void showRenameDialog(Activity activity) {
        String baseName = "";
        String fileName = "";
        // With no selection nothing is shown.
        if(getSelectedItems().size()==0)return;
        FileItem fileItem = getSelectedItems().get(0);
        if(fileItem.name!=null&&fileItem.name.split("\\.")!=null){
            String[] fileNames = fileItem.name.split("\\.");
            if (fileNames.length>1){
                baseName = fileItem.name.substring(0, fileItem.name.lastIndexOf('.'));
                fileName = fileNames[fileNames.length - 1];
            }
        }
        EditText editText = new EditText(context);
        editText.setHint(R.string.enter_filepath_filename);
        // The old base name is preselected, so typing replaces it.
        editText.setText(baseName);
        editText.selectAll();
        // Focuses the field now; the keyboard itself is requested a little later.
        showKeyboard(editText,activity);

        // Effectively final copy of the extension for the OK lambda, because fileName is
        // reassigned above.
        String finalFileName = fileName;
        AlertDialog alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.rename)
                .setView(editText)
                .setNegativeButton(R.string.cancel, (dialog, which) -> cancelRename(editText, dialog, which))
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> confirmRename(editText, finalFileName, fileItem, dialog, which))
                .create();
        alertDialog.show();
        // The dialog's buttons exist only after show(), so their colors are set afterwards.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.main_title_color));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.main_title_color));

    }

    private void cancelRename(EditText editText, DialogInterface dialog, int which) {
        hideKeyboard(editText);
        dialog.dismiss();
    }

    private void confirmRename(EditText editText, String fileName, FileItem fileItem, DialogInterface dialog, int which) {
        // Empty input closes the dialog without renaming anything.
        if(editText.getText().toString().equals("")) {
            hideKeyboard(editText);
            dialog.dismiss();
        }else {
            // The kept extension is appended, so typing "memo" while renaming "rec.wav" gives
            // "memo.wav".
            String newName = editText.getText().toString()+"."+fileName;
            hideKeyboard(editText);

            if (fileItem != null) {
                String oldName = fileItem.name;
                boolean success = renameFile(fileItem, newName);
                if (success) {
                    // If the renamed file is the one loaded in the recorder page's player, the
                    // player is pointed at the new name as well.
                    if(SoundRecorderFragment.recordPlayer!=null&&SoundRecorderFragment.recordPlayer.getSampleFile()!=null&&oldName.equals(SoundRecorderFragment.recordPlayer.getSampleFile().getName())) {
                        SoundRecorderFragment.recordPlayer.setSampleName(editText.getText().toString()+"."+fileName);
                        // The service's path follows, so the recorder page plays the renamed file.
                        RecorderService.setRecordingPath(SoundRecorderFragment.recordPlayer.getSampleFile().getAbsolutePath());
                    }

                    // Refresh the file list tab
                    if (MainActivity.pagerAdapter.getItem(1) != null) {
                        ((FileViewFragment) MainActivity.pagerAdapter.getItem(1)).reloadSorted(true);
                        ((FileViewFragment) MainActivity.pagerAdapter.getItem(1)).refreshView(false);
                    }
                }
            }
        }
    }
    private void showKeyboard(EditText editText, Activity activity) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // This runs 100 ms later, after showRenameDialog has already called show() on the dialog
        // in the same pass.
        editText.postDelayed(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(editText, 0);
            }
        }, 100);
    }
    private void hideKeyboard(View view) {
        // Hides the keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }
    /**
     * Guesses the type from the file name. Any video type is turned into audio, so "video/mp4"
     * becomes "audio/mp4". An unknown extension gives null.
     */
    public static String getMimeType(File file) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // Looks up the type from the name's extension through the JDK's built-in file name map.
        String type = fileNameMap.getContentTypeFor(file.getName());
        if(type != null && type.contains("video")) {
            return type.replace("video", "audio");
        }
        return type;
    }
    private boolean renameFile(FileItem fileItem, String newName) {

        // Returns false for an empty name. If FileOperations fails, an error dialog is shown and
        // false is returned. On success the item takes the new name, and the list is redrawn and
        // re-sorted.
        if (TextUtils.isEmpty(newName)) return false;

        if (!operations.rename(fileItem, newName)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(context.getString(R.string.rename_failed))
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create();
            alertDialog.show();
            return false;
        }

        fileItem.name = newName;

        host.refreshView();
        refresh();

        return true;
    }

    public void saveRingtone(Activity context) {
        // A null activity or content resolver ends with a failure toast when an activity exists.
        // Otherwise only the first selected file is set as the ringtone.
        if(context==null || context.getContentResolver()==null){
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.saverringtone_failure), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        ArrayList<FileItem> selectedFiles = getSelectedItems();
        if(selectedFiles.size()>0){
            saveAsRingtone(context, selectedFiles.get(0), host);
        }
    }

    public void shareSelected(Context context) {
        ArrayList<FileItem> list = getSelectedItems();
        // Any directory in the selection stops the whole share with a tip dialog, so no partial
        // share is sent.
        for(FileItem item : list) {
            if(item.isDirectory == true) {
                AlertDialog alertDialog = new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setMessage(R.string.share_folder_tip)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .create();
                alertDialog.show();
                return;
            }
        }
        Intent intent = ShareIntents.createShareIntent(list,context);
        // A null intent, which comes from an empty selection, does nothing, and a missing share
        // target is ignored.
        if (intent != null) {
            try {
                host.startActivityForResult(intent, FileViewFragment.settingsRequestCode);
            } catch (ActivityNotFoundException e) {
            }
        }
    }


    public void clearSelection() {
        if(selectedItems !=null) {
            selectedItems.clear();
        }

        // Unchecks entries at keys 0 to size-1 only; those entries stay in the map, set to false.
        HashMap<Integer, Boolean> maps = FileViewFragment.FileListAdapter.getCheckedMap();
        if (maps != null) {
            for (int y = 0; y < maps.size(); y++) {
                if (maps.get(y) != null && maps.get(y)) {
                    maps.put(y, false);
                }
            }
        }
    }

    public void refresh() {
        // The host's boolean result is not used.
        host.setSortOrder(currentFolder, sorter);
    }
    public void setCurrentFolder(String currentPath) {
        this.currentFolder = currentPath;
    }

    public void setClickMode(ClickMode mode) {
        clickMode = mode;
    }

    @Override
    public void onOperationFinished() {
        // Closes the progress dialog if one is held; the list updates then run on the UI thread.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        host.runOnUi(new Runnable() {
            @Override
            public void run() {
                // The selection is cleared first; then the list tab is redrawn, reloaded and the
                // delete tip is shown.
                resetSelection();
                host.notifyDataChanged();

                // Refresh the file list tab
                if (MainActivity.pagerAdapter.getItem(1) != null) {
                    ((FileViewFragment) MainActivity.pagerAdapter.getItem(1)).refreshView(true);
                }
                if (MainActivity.pagerAdapter.getItem(1) != null) {
                    ((FileViewFragment) MainActivity.pagerAdapter.getItem(1)).reloadSorted(false);
                }
                Toast.makeText(context,context.getString(R.string.delete_file_tip),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onFileScanned(String path) {
        // Passes each path reported by FileOperations to the media scanner.
        scanMedia(path);
    }

    public void resetSelection() {
        // An empty selection does nothing, not even a redraw. Otherwise every selected item is
        // unflagged, dropped from the list, and the view is redrawn.
        if (selectedItems.size() > 0) {
            for (FileItem item : selectedItems) {
                if (item == null) continue;
                item.selected = false;
            }
            selectedItems.clear();
            host.refreshView();
        }
    }

    public FileItem getItemAt(int position) {
        return host.getItem(position);
    }

    public ArrayList<FileItem> getSelectedItems() {
        // Returns the live list, not a copy, so changes made by callers change the selection.
        return selectedItems;
    }

    public void restoreSelection() {
        if(selectedItems !=null) {
            selectedItems.clear();
        }
        // For each map key from 0 to size-1 whose value is true, the host's item at that position
        // is added. For example, a map {0=false, 1=true} adds only the item at position 1.
        if(FileViewFragment.FileListAdapter.getCheckedMap()!=null) {
            HashMap<Integer, Boolean> maps = FileViewFragment.FileListAdapter.getCheckedMap();
            if (maps != null) {
                for (int y = 0; y < maps.size(); y++) {
                    if (maps.get(y) != null && maps.get(y)) {
                        if(host!=null){
                            FileItem item =host.getItem(y);
                            selectedItems.add(item);
                        }
                    }
                }
            }
        }


    }

    public boolean isValidName(String name) {
        return operations.validateName(name);
    }

    public boolean hasPendingWork() {
        // True while FileOperations is deleting or renaming.
        return operations.isDeleting() || operations.isRenaming();
    }
}
