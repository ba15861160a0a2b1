/*
 * Drives RecorderService the way home-screen widget buttons do, by starting it with an action_type
 * extra, and checks the static recordState, the recording file and the finish dialog. Judging by
 * the asserts, 100 starts or resumes recording (state 1), 101 pauses (state 2), 103 opens the
 * finish dialog (state 3), 104 keeps recording and returns to paused, 105 discards the file, and
 * 102 stops and saves it (state 0). Other tests render SoundRecordWidget's RemoteViews through the
 * shadow AppWidgetManager for each state and check images, visibility, and the action codes its
 * buttons send.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import static cn.fenvaro.soundrecorder.AppTestSupport.app;
import static cn.fenvaro.soundrecorder.AppTestSupport.idle;
import static cn.fenvaro.soundrecorder.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

import cn.fenvaro.soundrecorder.AppTestSupport;
import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.ShadowHomeScreen;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.view.RecordNameEditText;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreen.class)
public class RemoteControlTest {
    private File dir;

    @Before
    public void setUp() {
        dir = AppTestSupport.recordingDevice();
    }

    /** A widget button as the home screen sends it: a start of RecorderService with its action_type. */
    private static void press(int actionType) {
        // The waits before and after each start let work posted by the previous press finish, so
        // the asserts see the settled state.
        idleFor(600);
        // A new service instance is built for every press; state carries over between presses only
        // through the static recordState and recording path.
        Robolectric.buildService(RecorderService.class,
                new Intent(app(), RecorderService.class).putExtra("action_type", actionType)).create().startCommand(0, 1);
        idleFor(150);
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so asserts can compare it
     * directly with mipmap ids.
     */
    private static int image(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetButtonsDriveTheRecorderPage() {
        AppTestSupport.startMain(null);
        press(100);
        assertEquals(1, RecorderService.recordState);
        // The recording file exists as soon as recording starts.
        File file = new File(RecorderService.getRecordingPath());
        assertTrue(file.exists());
        press(101);
        assertEquals(2, RecorderService.recordState);
        press(100);
        assertEquals(1, RecorderService.recordState);
        press(103);
        assertEquals(3, RecorderService.recordState);
        // The latest dialog is the one opened by 103; 104 dismisses it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        press(104);
        assertFalse(dialog.isShowing());
        press(105);
        assertEquals(0, RecorderService.recordState);
        // Discarding with 105 deletes the file and returns to state 0.
        assertFalse(file.exists());

        press(100);
        File second = new File(RecorderService.getRecordingPath());
        // Stopping with 102 keeps the second file, and the name field moves on to the next default
        // name, Recording_002.
        press(102);
        assertEquals(0, RecorderService.recordState);
        assertTrue(second.exists());
        View page = MainActivity.getFragment(0).requireView();
        assertEquals("Recording_002", ((RecordNameEditText) page.findViewById(R.id.text_edit)).getText().toString());
    }

    /** The bytes that the widget's layout takes to reach the home screen. */
    private static int layoutSize() {
        // Writes the static sharedViews into a Parcel and measures its bytes, then recycles the
        // parcel.
        Parcel parcel = Parcel.obtain();
        ((RemoteViews) AppTestSupport.getStatic(SoundRecordWidget.class, "sharedViews")).writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void widgetShowsTheRecorderState() {
        // The shadow manager inflates the given layout for a new widget id; getViewFor returns the
        // view as last updated.
        int id = widgets().createWidget(SoundRecordWidget.class, R.layout.appwidget);
        SoundRecordWidget widget = SoundRecordWidget.getInstance();
        // In state 0 the play_state row is shown, the voice-level row is hidden, and the next
        // button uses the disabled image.
        widget.updateWidget(app(), 0);
        View view = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.play_state).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.voice_width_ll).getVisibility());
        assertEquals(R.mipmap.widget_none_next, image(view, R.id.next));
        assertEquals(R.mipmap.widget_play_start, image(view, R.id.play_start_pause));

        widget.setTitle(app(), "Recording_001.mp3");
        widget.updateWidget(app(), 1);
        // The size measured after a state 1 update is compared with a later identical update, to
        // show that updates replace earlier changes rather than adding to them.
        int size = layoutSize();
        view = widgets().getViewFor(id);
        assertEquals("Recording_001.mp3", ((TextView) view.findViewById(R.id.music_name)).getText().toString());
        assertEquals(R.mipmap.widget_home_pause, image(view, R.id.widget_home));
        assertEquals(R.mipmap.widget_next, image(view, R.id.next));
        view.findViewById(R.id.widget_home).performClick();
        // In state 1 the home button sends 101; in state 2 (below) it sends 100.
        assertEquals(101, shadowOf(app()).getNextStartedService().getIntExtra("action_type", 0));

        widget.updateWidget(app(), 2);
        view = widgets().getViewFor(id);
        assertEquals(R.mipmap.widget_start, image(view, R.id.play_start_pause));
        assertEquals(View.VISIBLE, view.findViewById(R.id.record_next).getVisibility());
        view.findViewById(R.id.widget_home).performClick();
        assertEquals(100, shadowOf(app()).getNextStartedService().getIntExtra("action_type", 0));

        widget.updateWidget(app(), 3);
        view = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.voice_width_ll).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.play_state).getVisibility());
        view.findViewById(R.id.widget_complete).performClick();
        // In state 3 the voice-level row replaces play_state, and the complete button sends 105.
        assertEquals(105, shadowOf(app()).getNextStartedService().getIntExtra("action_type", 0));

        view.findViewById(R.id.root_linear_layout).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        // Tapping the widget body opens an activity with enterRecorderExtra set to true.
        assertTrue(open.getBooleanExtra(SoundRecordWidget.enterRecorderExtra, false));

        // Changes do not pile up in the layout.
        widget.setTitle(app(), "Recording_001.mp3");
        widget.updateWidget(app(), 1);
        assertEquals(size, layoutSize());
    }

    @Test
    public void recorderStateReachesTheWidget() {
        int id = widgets().createWidget(SoundRecordWidget.class, R.layout.appwidget);
        AppTestSupport.startMain(null);
        press(100);
        View view = widgets().getViewFor(id);
        assertEquals(R.mipmap.widget_home_pause, image(view, R.id.widget_home));
        // After a start, the widget title is the recording file's name.
        assertEquals(new File(RecorderService.getRecordingPath()).getName(),
                ((TextView) view.findViewById(R.id.music_name)).getText().toString());
        press(101);
        assertEquals(R.mipmap.widget_start, image(widgets().getViewFor(id), R.id.play_start_pause));
        assertEquals(R.mipmap.widget_next, image(widgets().getViewFor(id), R.id.next));
        press(103);
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.voice_width_ll).getVisibility());
        // Keep returns to the paused controls.
        press(104);
        assertEquals(2, RecorderService.recordState);
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.voice_width_ll).getVisibility());
        assertEquals(R.mipmap.widget_start, image(widgets().getViewFor(id), R.id.play_start_pause));
        press(103);
        press(105);
        view = widgets().getViewFor(id);
        assertEquals(R.mipmap.widget_none_next, image(view, R.id.next));
        // After a discard, the title returns to "Sound Recorder" and next is disabled again.
        assertEquals("Sound Recorder", ((TextView) view.findViewById(R.id.music_name)).getText().toString());
        assertEquals(0, RecorderService.recordState);
    }
}
