/*
 * Launches the app as the home screen would and follows its chain of started activities, then
 * saves the final screen as a PNG. Each step moves the clock on 5 s so that pending timers fire,
 * takes the next activity the current one started, and builds and sets that activity up. The loop
 * stops when nothing more was started, or after ten steps. Native graphics mode is needed so that
 * draw() produces real pixels.
 */
package cn.fenvaro.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import cn.fenvaro.soundrecorder.app.LaunchActivity;

/**
 * Starts the app as the launcher does, plays the host's part (starting the activities the app
 * asks for, binding its service, running its clock) until it settles, and writes a picture of the
 * screen it reaches to target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Bound first, so the service is there for any activity in the chain that binds it.
        AppTestSupport.bindRecorderService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppTestSupport.app(), LaunchActivity.class.getName());
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // The limit of 10 stops a chain of activities that keep starting one another.
        for (int step = 0; step < 10; step++) {
            AppTestSupport.idleFor(5000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be turned into an activity class, so the chain
            // ends there too.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has been measured and laid out by setup(), so its size is the screen's
        // size; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settled on " + activity.getClass().getName() + "; screen written to target/start-screen.png");
    }
}
