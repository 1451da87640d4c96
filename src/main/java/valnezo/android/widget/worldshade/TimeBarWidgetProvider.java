/*
 * Renders the 24-hour time bar for every widget of this provider, using the position the app
 * stored, or a default when none is stored yet. The sun events are computed once for today in the
 * device's default time zone and drawn off-screen into a single bitmap. That same bitmap and the
 * same tap intent are then set on every widget id.
 */
package valnezo.android.widget.worldshade;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.TimeZone;

import valnezo.android.solardata.LocationData;
import valnezo.android.solardata.SolarDataProvider;
import valnezo.android.world.Position;

/**
 * Draws today's sun events for the stored position as a 24-hour bar into each widget of this
 * provider, and opens SolarDataApp on tap.
 */
public class TimeBarWidgetProvider extends WsWidgetProvider {

    private final static String LOG_TAG = "WorldShadeWidget2";
    private final static int BAR_WIDTH = 600;
    private final static int BAR_HEIGHT = 60;

    @Override
    public void updateAppWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(LOG_TAG, "TimeBarWidgetProvider.updateAppWidgets. Number of widgets " + appWidgetIds.length);
        Position position = PositionStorage.getStoredPosition(context, LOG_TAG);
        if (position == null) {
            position = new Position(Defines.DEF_LONGITUDE, Defines.DEF_LATITUDE);
        }
        LocationData data = SolarDataProvider.getLocationData(position, new Date(), TimeZone.getDefault());

        // The view is never attached to a window; layout gives it its size, so onDraw's getWidth
        // and getHeight are 600 and 60, and without it the bar would draw at zero width.
        TimeBarView timeBar = new TimeBarView(context);
        timeBar.setColorTag(Defines.DEF_COLOR);
        // A fixed date, so the red line marks the update time rather than following the clock; the
        // bitmap stays unchanged until the next update.
        timeBar.setDate(new Date());
        timeBar.setEvents(data);
        timeBar.layout(0, 0, BAR_WIDTH, BAR_HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(BAR_WIDTH, BAR_HEIGHT, Bitmap.Config.ARGB_8888);
        timeBar.draw(new Canvas(bitmap));

        // Every widget gets this same immutable intent, with request code 0, which opens the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SolarDataApp.class), PendingIntent.FLAG_IMMUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_time_bar);
            views.setImageViewBitmap(R.id.image, bitmap);
            views.setOnClickPendingIntent(R.id.image, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
