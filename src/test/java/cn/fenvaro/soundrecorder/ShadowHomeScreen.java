/*
 * A Robolectric shadow of AppWidgetManager that sends an update addressed by provider name to
 * every widget id registered for that provider, by delegating to the overload that takes an id
 * array.
 */
package cn.fenvaro.soundrecorder;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part that Robolectric's widget host lacks: an update addressed to a provider
 * reaches every widget of that provider, as the system's widget service does.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // If that provider has no widgets, the id array is empty and nothing is updated.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
