/*
 * Lists the supported audio files of one recordings folder, plays them with a MediaPlayer and lets
 * the user tick rows to move, share, rename or delete through a FileActions hub. The hub calls
 * back through the FileListHost methods to rebuild fileList, ask for a redraw and report row taps
 * and selection changes, while the nested FileListAdapter draws fileList and shares the static
 * checkedMap of ticked positions with the fragment. Playback is driven by playState together with
 * selectedPath (what to load next) and playingPath (what was loaded). Track changes go through
 * stopPlayback and then startPlayback, so the old player is released before a new one is built.
 * The rename button starts a chain of runtime permissions, then the write-settings grant, before
 * the hub's saveRingtone runs.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.files.FileActions;
import app.files.FileItem;
import app.files.FileListHost;
import app.files.FileSorter;
import app.files.Flags;
import base.app.audio.common.StorageUtils;

import lib.app.core.utils.TintUtils;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.app.MyApplication;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;
import cn.fenvaro.soundrecorder.view.PlayPauseButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the MainActivity back-press callback, as the click listener for every wired button,
 * and as the completion listener first set on each new player.
 */
public class FileViewFragment extends Fragment implements FileListHost, MainActivity.ActivityCallback, MediaPlayer.OnCompletionListener, View.OnClickListener {
    /**
     * Tags the runtime permission request made from the rename button, so
     * onRequestPermissionsResult only reacts to that request.
     */
    private static final int PERMISSION_REQUEST_CODE = 2;
    /**
     * Tags the write-settings screen; onActivityResult checks canWrite again when it returns with
     * this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 101;
    /**
     * Index in fileList of the row last opened or stepped to, or -1 until the first one. It is
     * static, so it is shared by every instance and outlives the view. Only row opens, stepping,
     * random picks and selectItem move it; reloading fileList does not.
     */
    private static int currentIndex = -1;
    /**
     * Ticked state per list position, replaced by an empty map in each FileListAdapter
     * constructor. Keys are positions, so after a re-sort a tick stays with the position and not
     * with the file.
     */
    private static HashMap<Integer, Boolean> checkedMap;
    /**
     * Request code that, when a started activity returns with it, makes onActivityResult leave
     * selection mode through refreshView(false).
     */
    public static int settingsRequestCode = 123;
    /**
     * Rows shown by the adapter, in display order. The adapter is built on this same list, so it
     * is changed in place and followed by a notify call.
     */
    public ArrayList<FileItem> fileList = new ArrayList<>();

    private View rootView;
    private MainActivity activity;
    private LinearLayout selectionBar;
    private LinearLayout playbackBar;
    private ListView listView;
    private View emptyView;

    private ArrayAdapter<FileItem> adapter;

    /**
     * Created in onCreateView before initViews, because the adapter is handed this instance.
     */
    private FileActions interactionHub;

    private MediaPlayer mediaPlayer = null;

    /**
     * Kept after stopPlayback, so a later sort or refreshView can still find the row of the last
     * loaded file.
     */
    private String playingPath;

    /**
     * startPlayback returns at once while this is null.
     */
    private String selectedPath = null;


    private TextView positionText;
    private TextView durationText;
    private SeekBar progressBar;
    /**
     * Resource format taking minutes and then seconds, used for both the position label and the
     * duration label.
     */
    private String timeFormat;
    private PlayPauseButton playPauseButton;
    private FrameLayout playerContainer;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton modeButton;
    private ImageView moveButton;
    private ImageView shareButton;
    private ImageView renameButton;
    private ImageView deleteButton;
    // 0 = idle, 1 = playing, 2 = paused
    private int playState = 0;
    /**
     * After a track ends with userStarted set, these flags decide what follows. Sequential without
     * repeat plays the next row, neither flag picks a random row, and both flags replay the
     * current row.
     */
    private boolean sequentialMode = false;
    private boolean repeatMode = false;
    /**
     * Set only by a press of the mode button and cleared when a row is opened. While it is false,
     * a finished track just pauses and the mode button is disabled.
     */
    private boolean userStarted = false;

    /**
     * Holds sort_mode and is_ascending. It is null until onCreateView, and reloadSorted does
     * nothing while it is null.
     */
    protected SharedPreferences preferences = null;

    /**
     * Asks only for the permissions not yet granted; the answer arrives in
     * onRequestPermissionsResult. When all are held it moves to the write-settings step. On API 23
     * and up the system write grant is checked and its screen opened if the grant is missing,
     * while older versions go straight to onPermissionGranted.
     */
    private void requestPermissions(Activity activity, String[] permissions, int request_code) {
        List<String> permissionsList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {

            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permissions[i]);
            }
        }
        if (!permissionsList.isEmpty()) {
            String[] permissionArrays = new String[permissionsList.size()];

            for (int i = 0; i < permissionsList.size(); i++) {
                permissionArrays[i] = permissionsList.get(i);
            }
            ActivityCompat.requestPermissions(activity, permissionArrays, request_code);
        } else {
            // Reached only when every runtime permission in the array is already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this.activity.getApplicationContext())) {
                    onPermissionGranted();
                } else {
                    requestWriteSettings();
                }
            } else {
                onPermissionGranted();
            }
        }
    }

    /**
     * Builds an intent for this app's details page in system settings, where a permission denied
     * for good can be turned on by hand; NEW_TASK lets it start as its own task.
     */
    private Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    /**
     * Binds the list, the player bar and the action bar from rootView, so it must run after
     * inflation and after interactionHub is set. This fragment receives every click.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.list_view);
        adapter = new FileListAdapter(activity, activity, R.layout.file_browser_item, fileList, interactionHub);
        listView.setAdapter(adapter);
        positionText = rootView.findViewById(R.id.current_slide_time);

        durationText = rootView.findViewById(R.id.total_slide_time);

        progressBar = rootView.findViewById(R.id.bottom_slide_bar);
        progressBar.setOnSeekBarChangeListener(seekListener);

        timeFormat = getResources().getString(R.string.music_time_format);

        playPauseButton = rootView.findViewById(R.id.btn_play_pause);

        playerContainer = rootView.findViewById(R.id.layout_player);

        previousButton = rootView.findViewById(R.id.btn_previous);

        nextButton = rootView.findViewById(R.id.btn_next);

        modeButton = rootView.findViewById(R.id.btn_mode);

        playbackBar = rootView.findViewById(R.id.bottom_clip_bar);

        // Stays disabled until onItemOpen enables it for a tapped row.
        modeButton.setEnabled(false);

        selectionBar = rootView.findViewById(R.id.bottom_menu_bar);

        moveButton = rootView.findViewById(R.id.btn_move);

        shareButton = rootView.findViewById(R.id.btn_share);

        renameButton = rootView.findViewById(R.id.btn_rename);

        deleteButton = rootView.findViewById(R.id.btn_delete);

        moveButton.setOnClickListener(this);

        shareButton.setOnClickListener(this);

        renameButton.setOnClickListener(this);

        deleteButton.setOnClickListener(this);


        playerContainer.setOnClickListener(this);

        previousButton.setOnClickListener(this);

        nextButton.setOnClickListener(this);

        modeButton.setOnClickListener(this);
    }

    /**
     * Handles OK on the denial dialog. When the system would not show a rationale for the denied
     * permission, a new request cannot prompt, so the user is sent to the app settings page.
     * Otherwise the whole required set is requested again.
     */
    private void onPermissionDialogOk(String[] permissions, int index, DialogInterface dialogInterface, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {
            startActivity(createAppSettingsIntent());
        } else {
            requestPermissions(activity, MainActivity.REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Re-checks storage and refreshes the hub, then redraws the list. If a row has ever been
     * opened, it first clears all ticks and sets menu state 1. The selected count is pushed only
     * while the hub still reports selected items.
     */
    private void refreshList() {
        updateListVisibility();
        if (currentIndex >= 0) {
            checkedMap.clear();
            activity.setMenuState(1, false);
            if (interactionHub != null && interactionHub.getSelectedItems().size() > 0) {
                activity.updateSelectedCount(interactionHub.getSelectedItems().size());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * In sequential mode, steps back one row and wraps from the first row, or from -1, to the
     * last: with 4 rows, index 0 becomes 3. Otherwise a random row is played. An empty list does
     * nothing.
     */
    private void playPrevious() {
        if (fileList.size() != 0) {
            if (sequentialMode) {
                if (currentIndex > 0) {
                    currentIndex--;
                    if (fileList.size() > currentIndex) {
                        selectedPath = fileList.get(currentIndex).path;
                    }
                    // Stopping first releases the old player and sets state 0, so startPlayback
                    // builds a player for the new path instead of resuming the paused one.
                    stopPlayback();
                    startPlayback();
                    ((FileListAdapter) adapter).setHighlightPosition(currentIndex);
                    // Makes the list rebuild its rows so the highlight moves to the new row.
                    adapter.notifyDataSetInvalidated();

                } else {
                    currentIndex = fileList.size() - 1;
                    if (fileList.size() > currentIndex) {
                        selectedPath = fileList.get(currentIndex).path;
                    }
                    stopPlayback();
                    startPlayback();
                    ((FileListAdapter) adapter).setHighlightPosition(currentIndex);
                    adapter.notifyDataSetInvalidated();
                }
            } else {
                playRandom();
            }
        }
    }

    /**
     * In sequential mode, steps forward and wraps to row 0 after the last row or when no row is
     * current: with 4 rows, 3 becomes 0 and -1 becomes 0. Otherwise a random row is played. An
     * empty list does nothing.
     */
    private void playNext() {
        if (fileList.size() != 0) {
            if (sequentialMode) {
                if (currentIndex < fileList.size() - 1 && currentIndex >= 0) {
                    currentIndex++;
                    selectedPath = fileList.get(currentIndex).path;
                    stopPlayback();
                    startPlayback();
                    ((FileListAdapter) adapter).setHighlightPosition(currentIndex);
                    adapter.notifyDataSetInvalidated();
                } else {
                    currentIndex = 0;
                    selectedPath = fileList.get(currentIndex).path;
                    stopPlayback();
                    startPlayback();
                    ((FileListAdapter) adapter).setHighlightPosition(currentIndex);
                    adapter.notifyDataSetInvalidated();
                }
            } else {
                playRandom();
            }
        }
    }

    /**
     * Replays the row at currentIndex from the start, after the same stop-then-start sequence as
     * the stepping methods. currentIndex must be a valid index into fileList.
     */
    private void playCurrent() {
        selectedPath = fileList.get(currentIndex).path;
        stopPlayback();
        startPlayback();
        ((FileListAdapter) adapter).setHighlightPosition(currentIndex);
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Opens the system screen where the user lets this package change system settings. The result
     * returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
    }

    /**
     * Recolours and enables the action buttons from the selected count. Share and rename need
     * exactly one selected item; move and delete need at least one. For example, 2 selected
     * enables only move and delete, and 0 disables all four. It does nothing before interactionHub
     * exists.
     */
    private void updateButtonStates() {
        if (interactionHub == null) {
            return;
        }
        if (interactionHub.getSelectedItems().size() == 1) {
            Drawable shareIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_share_drawable, null);
            shareButton.setImageDrawable(TintUtils.tint(shareIcon, activity.getResources().getColor(R.color.bottom_menu_enable_color)));
            Drawable renameIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_rename_drawable, null);
            renameButton.setImageDrawable(TintUtils.tint(renameIcon, activity.getResources().getColor(R.color.bottom_menu_enable_color)));
            shareButton.setEnabled(true);
            renameButton.setEnabled(true);
        } else {
            Drawable shareIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_share_drawable, null);
            shareButton.setImageDrawable(TintUtils.tint(shareIcon, activity.getResources().getColor(R.color.bottom_menu_disenable_color)));
            Drawable renameIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_rename_drawable, null);
            renameButton.setImageDrawable(TintUtils.tint(renameIcon, activity.getResources().getColor(R.color.bottom_menu_disenable_color)));
            // setEnabled is called only when the state actually changes, while the icons are
            // retinted on every call.
            if (shareButton.isEnabled()) {
                shareButton.setEnabled(false);
            }
            if (renameButton.isEnabled()) {
                renameButton.setEnabled(false);
            }
        }

        if (interactionHub.getSelectedItems().size() == 0) {
            Drawable moveIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_move_drawable, null);
            moveButton.setImageDrawable(TintUtils.tint(moveIcon, activity.getResources().getColor(R.color.bottom_menu_disenable_color)));
            Drawable deleteIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_delete_drawable, null);
            deleteButton.setImageDrawable(TintUtils.tint(deleteIcon, activity.getResources().getColor(R.color.bottom_menu_disenable_color)));
            if (moveButton.isEnabled()) {
                moveButton.setEnabled(false);
            }
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
            }
        } else {
            Drawable moveIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_move_drawable, null);
            moveButton.setImageDrawable(TintUtils.tint(moveIcon, activity.getResources().getColor(R.color.bottom_menu_enable_color)));
            Drawable deleteIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_delete_drawable, null);
            deleteButton.setImageDrawable(TintUtils.tint(deleteIcon, activity.getResources().getColor(R.color.bottom_menu_enable_color)));
            if (!moveButton.isEnabled()) {
                moveButton.setEnabled(true);
            }
            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * Shows the no-files view, which is separate from emptyView (the page for missing external
     * storage). It is looked up on each call and skipped if the layout lacks it.
     */
    private void setEmptyViewVisible(boolean visible) {
        View view = rootView.findViewById(R.id.file_path_empty);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows either the list or the storage-missing page depending on external storage, and asks
     * the hub to refresh only when storage is present. It needs emptyView, listView and
     * interactionHub, so onCreateView calls it after initViews.
     */
    private void updateListVisibility() {
        boolean hasStorage = StorageUtils.isExternalStorageAvailable();
        emptyView.setVisibility(hasStorage ? View.GONE : View.VISIBLE);
        listView.setVisibility(hasStorage ? View.VISIBLE : View.GONE);

        if (hasStorage) {
            interactionHub.refresh();
        }
    }

    /**
     * Keeps the player in step with drags on the progress bar. Touching down pauses; each user
     * move seeks and starts again, so the sound follows the thumb; release seeks to the final
     * spot. Changes made by progressUpdater arrive with fromUser false and are ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.seekTo(progress);
                mediaPlayer.start();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.seekTo(seekBar.getProgress());
            mediaPlayer.start();
            // Setting 2 directly, without setPlayState, makes the following startPlayback resume
            // this player instead of building a new one. startPlayback then sets state 1, which
            // updates the button.
            playState = 2;
            startPlayback();
        }
    };

    /**
     * Re-sorts with the saved sort_mode (default date) and is_ascending (default false, so the
     * newest file comes first). It is skipped until preferences are loaded in onCreateView.
     */
    public void reloadSorted(boolean isFileViewActive) {
        if (preferences != null) {
            sortFiles(preferences.getString("sort_mode", "date"),
                    preferences.getBoolean("is_ascending", false), isFileViewActive);
        }
    }

    public void deleteSelected() {
        if (interactionHub != null) {
            interactionHub.deleteSelected();
        }
    }

    /**
     * Finds the first row whose path matches. The bar is shown and that row highlighted only if
     * the bar was hidden; a visible bar or an unlisted path changes nothing. No notify call is
     * made, so the highlight appears on the next redraw.
     */
    public void highlightPath(String path) {
        int index = -1;
        if (fileList != null && fileList.size() > 0 && path != null) {
            for (int i = 0; i < fileList.size(); i++) {
                if (path.equals(fileList.get(i).path)) {
                    index = i;
                    break;
                }
            }
        }

        if (index != -1) {
            if (playbackBar.getVisibility() == View.GONE) {
                playbackBar.setVisibility(View.VISIBLE);
                ((FileListAdapter) adapter).setHighlightPosition(index);
            }
        }
    }

    /**
     * Pauses a playing track so the player stays loaded and can resume, then hides the bar and
     * clears the row highlight.
     */
    public void hidePlaybackBar() {
        if (playState == 1) {
            pausePlayback();
        }
        if (playbackBar.getVisibility() == View.VISIBLE) {
            playbackBar.setVisibility(View.GONE);
            ((FileListAdapter) adapter).setHighlightPosition(-1);
        }
    }

    /**
     * The playing row is highlighted only outside the file-view mode; in that mode the highlight
     * is always cleared. A path not in the list gives -1, which also clears it. Next and previous
     * step from the playing row's new place.
     */
    public void selectItem(String path, boolean isFileViewActive) {
        int index = -1;
        if (!isFileViewActive) {
            if (fileList != null && fileList.size() > 0 && path != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    if (path.equals(fileList.get(i).path)) {
                        index = i;
                        currentIndex = i;
                        break;
                    }
                }
            }
            ((FileListAdapter) adapter).setHighlightPosition(index);
        } else {
            ((FileListAdapter) adapter).setHighlightPosition(-1);
        }
    }

    /**
     * Pauses without releasing, and state 2 makes the next startPlayback resume from the same
     * spot. It does nothing when there is no player.
     */
    public void pausePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.pause();
        setPlayState(2);
    }


    /**
     * Picks an index in 0..size-1, the same row possibly coming up again. For example, 5 rows and
     * Math.random() of 0.73 give 3. With an empty list the index becomes 0 and nothing is played.
     */
    protected void playRandom() {
        currentIndex = (int) (Math.random() * fileList.size());
        if (fileList.size() != 0) {
            selectedPath = fileList.get(currentIndex).path;
            stopPlayback();
            startPlayback();
            ((FileListAdapter) adapter).setHighlightPosition(currentIndex);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Handler of the share button; it passes the activity to the hub's showRenameDialog and does
     * nothing before the hub exists.
     */
    public void shareSelected() {
        if (interactionHub != null) {
            interactionHub.showRenameDialog(activity);
        }
    }

    /**
     * Leaves selection mode and restores the normal list. In file-view mode, playback is stopped
     * if the playing file is among the selected items. The last played row is then highlighted
     * again if the bar was hidden. The menu goes to state 0 for an empty list or 1 otherwise, and
     * both menus are invalidated so they rebuild.
     */
    public void refreshView(boolean isFileViewActive) {
        if (interactionHub != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setEditMode(false);
            }
            activity.updateSelectedCount(interactionHub.getSelectedItems().size());

            if (playingPath != null) {
                if (isFileViewActive && interactionHub.getSelectedItems().size() > 0) {
                    for (int i = 0; i < interactionHub.getSelectedItems().size(); i++) {
                        if (interactionHub.getSelectedItems().get(i).path.equals(playingPath)) {
                            stopPlayback();
                        }
                    }
                }
                highlightPath(playingPath);
            }

            if (fileList.size() == 0) {
                activity.setMenuState(0, false);
            } else {
                activity.setMenuState(1, false);
            }

            activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
            activity.invalidateOptionsMenu();

            if (selectionBar.getVisibility() == View.VISIBLE) {
                selectionBar.setVisibility(View.GONE);
            }
            interactionHub.clearSelection();
            // The rows leave selection too: their boxes hide and a tap plays again.
            ((FileListAdapter) adapter).setSelectionMode(false, -1, fileList.size());
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Works as a toggle over checkedMap: when every row is selected each entry is set false,
     * otherwise each entry is set true. For example, 3 of 3 selected clears all three, and 2 of 3
     * ticks all three. The hub's restoreSelection then runs before its count is read for the
     * title, the all-selected menu flag and the buttons.
     */
    public void selectAll() {
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                if (fileList.size() == interactionHub.getSelectedItems().size()) {
                    checkedMap.put(i, false);
                } else {
                    checkedMap.put(i, true);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            interactionHub.restoreSelection();
            activity.updateSelectedCount(interactionHub.getSelectedItems().size());
            activity.setMenuState(2, fileList.size() == interactionHub.getSelectedItems().size());
            activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
            activity.invalidateOptionsMenu();
        }
        updateButtonStates();


    }

    /**
     * Rebuilds fileList from the files directly in path, and only files the audio check accepts
     * become rows. It returns false and leaves fileList untouched when the path is missing or is
     * not a directory. It returns true with an empty list when the directory cannot be listed,
     * skipping the sort and the empty-view update.
     */
    @Override
    public boolean setSortOrder(String path, FileSorter sorter) {
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        fileList.clear();
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }

        for (File file : files) {
            // A file is skipped only when the hub reports pending work and also accepts this path
            // as a valid name.
            if (interactionHub.hasPendingWork() && interactionHub.isValidName(file.getPath())) {
                continue;
            }

            boolean audio = StorageUtils.isSupportedAudio(file.getAbsolutePath());

            if (audio) {
                FileItem item = StorageUtils.createFileItem(file, null, Flags.getInstance().isEnabled());
                // The item factory can return null, and such files are left out.
                if (item != null) {
                    fileList.add(item);
                }
            }
        }
        sortList(sorter);
        setEmptyViewVisible(fileList.size() == 0);
        activity.setMenuState(fileList.size() == 0 ? 0 : 1, false);

        return true;
    }

    /**
     * Last step of the rename button's permission chain, reached from requestPermissions or
     * onActivityResult once the write grant is in place. It hands the activity to the hub's
     * saveRingtone.
     */
    public void onPermissionGranted() {
        if (interactionHub == null)
            return;

        interactionHub.saveRingtone(getActivity());
    }

    @Override
    public void onFilePicked(FileItem mfileitem) {

    }

    /**
     * Stores the state and updates the play/pause button: 0 and 2 show it as not playing, and 1
     * shows it as playing. Setting the current state again returns early with no redraw. Other
     * values are stored but change nothing on screen.
     */
    public void setPlayState(int state) {
        if (state == playState) {
            return;
        }

        playState = state;
        switch (state) {
            case 0:
            case 2:
                playPauseButton.setPlayed(false);
                playPauseButton.updateState();
                break;
            case 1:
                playPauseButton.setPlayed(true);
                playPauseButton.updateState();
                break;
        }

    }

    /**
     * Handler of the move button; it passes the application context to the hub's shareSelected.
     */
    public void moveSelected(Context applicationContext) {
        if (interactionHub != null) {
            interactionHub.shareSelected(applicationContext);
        }
    }

    /**
     * Runs the task on the main thread through the activity, so hub callbacks from other threads
     * can touch views. It requires activity to be set.
     */
    @Override
    public void runOnUi(Runnable r) {
        activity.runOnUiThread(r);
    }

    /**
     * Sorts fileList in place with the sorter's comparator and posts a redraw.
     */
    public void sortList(FileSorter sorter) {
        Collections.sort(fileList, sorter.getComparator());
        refreshView();
    }

    /**
     * Called as a row enters or leaves selection. Entering turns on edit mode, hides the player
     * bar (pausing playback) once any row has been opened, and shows the action bar. The adapter
     * then switches mode, toggling the given row, and the buttons follow the new count. Leaving
     * only turns off edit mode and the adapter's selecting flag.
     */
    @Override
    public void setItemSelected(boolean isSelected, int position) {
        if (isSelected) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setEditMode(true);
            }

            if (currentIndex != -1) {
                hidePlaybackBar();
            }
            if (selectionBar.getVisibility() == View.GONE) {
                selectionBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setEditMode(false);
            }
        }
        if (adapter != null) {
            ((FileListAdapter) adapter).setSelectionMode(isSelected, position, fileList.size());
            if (isSelected) {
                updateButtonStates();
            }
        }
    }

    /**
     * Sorts fileList in place by duration, size or modified time, ascending when isAsc and
     * descending otherwise; an unknown mode leaves the order alone. Afterwards the last played row
     * is found again, so the highlight and currentIndex follow it to its new position. The adapter
     * is null only before initViews, when just the sort happens.
     */
    public void sortFiles(String mode, boolean isAsc, boolean isFileViewActive) {
        switch (mode) {
            case "duration":
                // Returns 1 when f1 belongs after f2, 0 when they are equal, and -1 otherwise.
                // Ascending, 3000 against 5000 ms is neither greater nor equal, so -1 puts the
                // shorter first. Descending, f1 < f2 gives 1, which puts the longer first.
                Collections.sort(fileList, (f1, f2) -> {
                    int result = 0;
                    if (isAsc) {
                        if (f1.duration > f2.duration) {
                            return 1;
                        }
                    } else {
                        if (f1.duration < f2.duration) {
                            return 1;
                        }
                    }
                    if (f1.duration == f2.duration)
                        result = 0;
                    else
                        result = -1;
                    return result;
                });
                if (adapter != null) {
                    if (playingPath != null) {
                        selectItem(playingPath, isFileViewActive);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case "size":
                // Same comparator shape as the duration case, applied to size.
                Collections.sort(fileList, (f1, f2) -> {
                    int result = 0;
                    if (isAsc) {
                        if (f1.size > f2.size) {
                            return 1;
                        }
                    } else {
                        if (f1.size < f2.size) {
                            return 1;
                        }
                    }
                    if (f1.size == f2.size)
                        result = 0;
                    else
                        result = -1;
                    return result;
                });
                if (adapter != null) {
                    if (playingPath != null) {
                        selectItem(playingPath, isFileViewActive);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case "date":
                // Same shape applied to modified, so the default descending order lists the newest
                // file first.
                Collections.sort(fileList, (f1, f2) -> {
                    int result = 0;
                    if (isAsc) {
                        if (f1.modified > f2.modified) {
                            return 1;
                        }
                    } else {
                        if (f1.modified < f2.modified) {
                            return 1;
                        }
                    }
                    if (f1.modified == f2.modified)
                        result = 0;
                    else
                        result = -1;
                    return result;
                });
                if (adapter != null) {
                    if (playingPath != null) {
                        selectItem(playingPath, isFileViewActive);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Hub callback after its data changes; refreshList runs on the main thread.
     */
    @Override
    public void notifyDataChanged() {
        runOnUi(() -> refreshList());
    }

    /**
     * State 2 resumes the existing player. Any other state builds a new player for selectedPath,
     * and the old one, playing or paused, is stopped and released first. Preparation is
     * synchronous. Failures are only logged, yet the state still becomes 1.
     */
    public void startPlayback() {
        if (selectedPath == null) {
            return;
        }
        if (playState == 2) {
            // Needs the player from an earlier start; it resumes at its paused position.
            mediaPlayer.start();
        } else {
            // Every start other than a resume needs a new player, so any previous one is stopped
            // and released first.
            if (playState == 1 || mediaPlayer != null) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            if (playbackBar != null) {
                playbackBar.setVisibility(View.VISIBLE);
            }
            // Set before loading, so it names the file even when loading fails.
            playingPath = selectedPath;

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(playingPath);
                mediaPlayer.setOnCompletionListener(this);
                // prepare() blocks until the file is ready, so getDuration below is valid.
                mediaPlayer.prepare();
                mediaPlayer.start();

                // getDuration is in milliseconds. For example, 95000 ms gives 95 s, passed to
                // timeFormat as 1 and 35. The bar's max stays in milliseconds to match seekTo and
                // getCurrentPosition.
                int totalSecs = mediaPlayer.getDuration() / 1000;
                progressBar.setMax(mediaPlayer.getDuration());
                progressBar.setProgress(0);
                durationText.setText(String.format(timeFormat, totalSecs / 60, totalSecs % 60));
                // A MediaPlayer holds one completion listener, so this replaces the fragment
                // registered above, and the end of a track runs this code rather than the
                // fragment's onCompletion.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        if (mediaPlayer == null) {
                            return;
                        }
                        // The finished player is paused and set to state 2. playNext, playRandom
                        // and playCurrent each stop it and then build a new one.
                        mediaPlayer.pause();
                        setPlayState(2);
                        if (userStarted) {
                            if (sequentialMode && !repeatMode) {
                                playNext();
                            } else if (!sequentialMode && !repeatMode) {
                                playRandom();
                            } else if (sequentialMode && repeatMode) {
                                playCurrent();
                            }
                        } else {
                            modeButton.setEnabled(false);
                        }
                    }
                });

                // Starts the 100 ms position loop, which ends by itself once mediaPlayer becomes
                // null.
                handler.post(progressUpdater);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setPlayState(1);
    }

    /**
     * Returns the host activity saved in onCreateView instead of the fragment's attached context,
     * so it is null before that call.
     */
    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * Returns null for any position outside 0..size-1. With an empty list the upper bound is -1,
     * so every position gives null.
     */
    @Override
    public FileItem getItem(int position) {
        FileItem item = null;
        if (position < 0 || position > fileList.size() - 1)
            return item;
        else {
            return fileList.get(position);
        }
    }

    /**
     * Handles a tap on a row. Outside selection the row becomes the current track: the flags reset
     * to sequential without repeat, and userStarted is cleared, so the mode button must be pressed
     * again before tracks chain. In selection mode the row's tick is toggled and the buttons
     * updated. Either way the list is rebuilt.
     */
    @Override
    public void onItemOpen(FileItem mfileitem, int position) {
        if (!((FileListAdapter) adapter).isSelecting()) {
            currentIndex = position;
            selectedPath = mfileitem.path;
            userStarted = false;
            sequentialMode = true;
            repeatMode = false;
            modeButton.setEnabled(true);
            modeButton.setImageResource(R.drawable.sequential_loop);

            // When switching to a different file, a paused state is reset to 0, so startPlayback
            // loads the new path instead of resuming the old player; state 1 already leads to a
            // new player. Tapping the paused file itself resumes it, and tapping the playing file
            // restarts it.
            if (playingPath != null && !playingPath.equals(selectedPath)) {
                if (playState == 1) {
                    setPlayState(1);
                } else {
                    setPlayState(0);
                }
            }
            startPlayback();

            ((FileListAdapter) adapter).setHighlightPosition(position);

        } else {
            ((FileListAdapter) adapter).toggleSelection(position, fileList.size());
            updateButtonStates();
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Releases the player, hides the bar, zeroes its progress and sets state 0. This runs only
     * when a player exists and the state is not 0; a player left in state 0 is kept. Once
     * mediaPlayer is null, progressUpdater stops re-posting itself.
     */
    public void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (playState != 0) {
            if (playbackBar != null) {
                playbackBar.setVisibility(View.GONE);
            }
            progressBar.setProgress(0);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            setPlayState(0);
        }
    }

    /**
     * Lets the hub look up a view by id in this fragment's layout.
     */
    @Override
    public View findItemView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Posts a list redraw to the main thread; fileList itself is not reloaded.
     */
    @Override
    public void refreshView() {
        runOnUi(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Always reports the back press as handled. In file-view mode it leaves selection through
     * refreshView(false); otherwise the pager returns to its first page.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() != null) {
            if (((MainActivity) getActivity()).isFileViewActive()) {
                refreshView(false);
            } else {
                ((MainActivity) getActivity()).getViewPager().setCurrentItem(0);
            }
        }
        return true;
    }


    /**
     * Returning from the write-settings screen continues to onPermissionGranted only if the grant
     * is now present. Returning with settingsRequestCode leaves selection mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(activity.getApplicationContext())) {
                    onPermissionGranted();
                }
            }
        }
        if (requestCode == settingsRequestCode) {
            refreshView(false);
        }
    }

    /**
     * Routes every wired button. Previous and next force sequential mode before stepping. The
     * player area toggles between pausing and startPlayback, which resumes a paused track. The
     * mode button sets userStarted and cycles the flags from sequential to neither, then to both,
     * then back to sequential, each step with its own toast and icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_move:
                moveSelected(activity.getApplication());
                break;
            case R.id.btn_share:
                shareSelected();
                break;
            case R.id.btn_rename:
                requestPermissions(activity, MainActivity.REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
                break;
            case R.id.btn_delete:
                deleteSelected();
                break;
            case R.id.layout_player:
                if (playState == 1) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
                break;
            case R.id.btn_stop:
                stopPlayback();
                break;
            case R.id.btn_previous:
                sequentialMode = true;
                playPrevious();
                break;
            case R.id.btn_next:
                sequentialMode = true;
                playNext();
                break;
            case R.id.btn_mode:
                // From here on, finished tracks chain according to the flags.
                userStarted = true;
                if (sequentialMode && !repeatMode) {
                    sequentialMode = false;
                    Toast.makeText(MyApplication.getAppContext(), getResources().getString(R.string.only_current_toast), Toast.LENGTH_LONG).show();
                    modeButton.setImageResource(R.drawable.single_loop);
                } else if (!sequentialMode && !repeatMode) {
                    sequentialMode = true;
                    repeatMode = true;
                    Toast.makeText(MyApplication.getAppContext(), getResources().getString(R.string.repeat_all_toast), Toast.LENGTH_LONG).show();
                    modeButton.setImageResource(R.drawable.sequential_loop);
                } else if (sequentialMode && repeatMode) {
                    sequentialMode = true;
                    repeatMode = false;
                    Toast.makeText(MyApplication.getAppContext(), getResources().getString(R.string.loop_all_toast), Toast.LENGTH_LONG).show();
                    modeButton.setImageResource(R.drawable.sequential_shuffle_loop);
                }
                break;
        }
    }

    /**
     * Stops and releases the finished player. It is registered on each new player and then
     * replaced by the listener set in startPlayback.
     */
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; onDestroy sets it to null.
     */
    Handler handler = new Handler();
    /**
     * Copies the player position into the bar and label, then re-posts itself every 100 ms. For
     * example, 61500 ms gives 61 s, passed as 1 and 1. It stops once mediaPlayer is null.
     */
    Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                int pos = mediaPlayer.getCurrentPosition();
                progressBar.setProgress(pos);
                int totalSecs = pos / 1000;
                positionText.setText(String.format(timeFormat, totalSecs / 60, totalSecs % 60));

                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    /**
     * Sets up in a fixed order: the host activity and preferences, then the hub and its folder,
     * then the views (the adapter needs the hub), then the storage check (needs the views and the
     * hub), and last the saved sort.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.file_browser_fragment, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        emptyView = rootView.findViewById(R.id.sd_not_available_page);

        interactionHub = new FileActions(this);
        // SoundRecordPlayer's folder is used when the app's external files directory for
        // sound_recorder can be obtained; otherwise the fixed path is used.
        if (MyApplication.getAppContext().getExternalFilesDir("sound_recorder") != null) {
            interactionHub.setCurrentFolder(SoundRecordPlayer.SOUND_RECORDER_DIR);
        } else {
            interactionHub.setCurrentFolder("/storage/emulated/0/Android/data/sample.tools.voicerecorder/files/sound_recorder");
        }
        interactionHub.setClickMode(FileActions.ClickMode.View);

        initViews();

        updateListVisibility();

        sortFiles(preferences.getString("sort_mode", "date"),
                preferences.getBoolean("is_ascending", false), false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Playback ends with the page, and pending progress updates are dropped so the runnable
        // no longer fires after the fragment is destroyed.
        super.onDestroy();
        // release() frees the player in any state, so no stop() is needed first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Looks at each result of the rename chain's request. Each granted permission opens the
     * write-settings screen on API 23 and up. Each denied one shows a dialog that cannot be
     * cancelled from outside; its OK asks again or opens app settings, and its Cancel just closes
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PERMISSION_REQUEST_CODE == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // Copied to a final local so the OK lambda can name the permission for this
                // result.
                final int index = i;
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestWriteSettings();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.permission_title));//设置标题
                    builder.setIcon(R.drawable.ic_info_drawable);//设置图标，图片id即可
                    builder.setMessage(getString(R.string.permission_message));
                    builder.setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> onPermissionDialogOk(permissions, index, dialogInterface, which));
                    builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> dialogInterface.cancel());
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Draws fileList rows through a ViewHolder, marking the highlighted row with the playing
     * colour and showing checkboxes only in selecting mode. Tick state lives in the outer static
     * checkedMap, keyed by position.
     */
    public static class FileListAdapter extends ArrayAdapter<FileItem> {

        public class ViewHolder {
            TextView titleView;
            TextView dateView;
            TextView durationView;
            TextView sizeView;
            CheckBox checkBox;
            LinearLayout itemLayout;
        }

        private LayoutInflater inflater;

        private FileActions interactionHub;

        private boolean selecting;

        private int highlightPosition = -1;

        private Context context;

        private MainActivity activity;

        /**
         * Replaces the static checkedMap with an empty one, so building an adapter clears every
         * tick.
         */
        public FileListAdapter(Context context, MainActivity acitivity, int resourceId, List<FileItem> objects, FileActions interactionHub) {
            super(context, resourceId, objects);
            this.activity = acitivity;
            inflater = LayoutInflater.from(context);
            checkedMap = new HashMap<>();
            this.interactionHub = interactionHub;
            this.context = context;
        }

        /**
         * Formats a millisecond time as year/month/day hours:minutes in the device's default time
         * zone and locale.
         */
        private String formatDate(long myTime) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Date date = new Date(myTime);
            return simpleDateFormat.format(date);
        }

        /**
         * Turns milliseconds into minutes and seconds through the format: 125000 ms is 125 s,
         * giving 2 and 5.
         */
        private String formatDuration(long duration) {
            String timeFormat = context.getResources().getString(R.string.music_time_format);
            int totalSecs = (int) (duration / 1000);

            return String.format(timeFormat, totalSecs / 60, totalSecs % 60);
        }

        /**
         * Uses decimal units and truncates. 850000 becomes 850KB; 2500000 becomes 2500, which is
         * at least 1000, so it shows 2MB.
         */
        private String formatSize(long size) {
            int file_size = (int) (size / 1000);
            return file_size < 1000 ? file_size + "KB" : (file_size / 1000) + "MB";
        }

        /**
         * Returns the shared map, or null before any adapter was built.
         */
        public static HashMap<Integer, Boolean> getCheckedMap() {
            if (checkedMap != null) {
                return checkedMap;
            }
            return null;
        }

        public boolean isSelecting() {
            return selecting;
        }

        /**
         * Entering with a position toggles that row. Entering with -1 has the hub restore its
         * selection and refreshes the count, with menu state 2 and the all-selected flag off.
         * Leaving only clears the flag. A redraw always follows.
         */
        public void setSelectionMode(boolean isSelected, int position, int fileSize) {
            if (isSelected) {
                if (position != -1) {
                    toggleSelection(position, fileSize);
                } else {
                    interactionHub.restoreSelection();
                    activity.updateSelectedCount(interactionHub.getSelectedItems().size());
                    activity.setMenuState(2, false);
                    activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                    activity.invalidateOptionsMenu();
                }
            }
            selecting = isSelected;
            notifyDataSetChanged();
        }

        /**
         * Flips the tick of one position, but only if getView has already stored an entry for it;
         * negative positions are ignored. The hub's restoreSelection runs, and the count and the
         * all-selected menu flag are refreshed from it: for example, 4 of 4 selected sets the
         * flag.
         */
        public void toggleSelection(int position, int fileSize) {
            if (position < 0) {
                return;
            }

            if (checkedMap.get(position) != null) {
                if (!checkedMap.get(position)) {
                    checkedMap.put(position, true);
                } else {
                    checkedMap.put(position, false);
                }
            }
            interactionHub.restoreSelection();
            activity.updateSelectedCount(interactionHub.getSelectedItems().size());
            activity.setMenuState(2, fileSize == interactionHub.getSelectedItems().size());
            activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
            activity.invalidateOptionsMenu();
        }

        /**
         * Reuses the holder of a recycled row view and takes the row's item from the hub by
         * position. Background, checkbox visibility and tick are set on every call, since a
         * recycled view keeps the previous row's state. A position with no map entry is shown
         * unticked and stored as false, and that stored entry is what lets toggleSelection flip it
         * later.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;

            FileItem item = interactionHub.getItemAt(position);

            if (null != convertView) {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.file_browser_item, parent, false);
                viewHolder.titleView = view.findViewById(R.id.line1);
                viewHolder.dateView = view.findViewById(R.id.date_text);
                viewHolder.durationView = view.findViewById(R.id.duration_text);
                viewHolder.sizeView = view.findViewById(R.id.file_size_text);
                viewHolder.checkBox = view.findViewById(R.id.checkbox);
                viewHolder.itemLayout = view.findViewById(R.id.layout_list_item);
                view.setTag(viewHolder);
            }
            if (highlightPosition == position) {
                viewHolder.itemLayout.setBackgroundColor(MyApplication.getAppContext().getResources()
                        .getColor(R.color.item_play_color));
            } else {
                viewHolder.itemLayout.setBackground(MyApplication.getAppContext().getResources()
                        .getDrawable(R.drawable.ic_selector_item));
            }
            if (!selecting) {
                viewHolder.checkBox.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }

            viewHolder.titleView.setText(item.name);
            viewHolder.dateView.setText(formatDate(item.modified));
            viewHolder.durationView.setText(formatDuration(item.duration));
            viewHolder.sizeView.setText(formatSize(item.size));
            if (getCheckedMap().get(position) != null) {
                viewHolder.checkBox.setChecked(getCheckedMap().get(position));
            } else {
                viewHolder.checkBox.setChecked(false);
                checkedMap.put(position, false);
            }
            return view;
        }

        /**
         * Only stores the position; callers notify the adapter so the rows redraw.
         */
        public void setHighlightPosition(int position) {
            this.highlightPosition = position;
        }
    }

}
