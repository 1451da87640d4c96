/*
 * Draws a shaded world-map bitmap for each widget instance from that widget's own
 * SharedPreferences and the last stored device position, and taps on it open SolarDataApp at the
 * shown coordinates. updateAppWidgets reads the stored position once, redraws every given widget
 * with it, and then asks JobScheduler to run the location job at once. When a widget has followPos
 * set and a position is known, its map centre snaps to a coarse grid chosen from that position.
 * Otherwise it uses the stored longitude and latitude. onDisabled cancels the location job and
 * clears the stored position.
 */
package valnezo.android.widget.worldshade;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import valnezo.android.world.Position;
import valnezo.android.world.WorldShade;

public class WorldAppWidgetProvider extends WsWidgetProvider {

    private final static String LOG_TAG = "WorldShadeWidget2";
    /**
     * Instance state overwritten by each updateAppWidget call before use, so its value only ever
     * belongs to the widget being drawn at that moment.
     */
    private Position viewPosition = new Position(Defines.DEF_LONGITUDE, Defines.DEF_LATITUDE);

    @Override
    public void updateAppWidgets(final Context context,
                                 AppWidgetManager appWidgetManager,
                                 int[] appWidgetIds) {

        Log.d(LOG_TAG, "updateAppWidgets. Number of widgets " + appWidgetIds.length);
        // May be null before any fix is stored; follow-mode widgets then fall back to their stored
        // coordinates, and WorldShade receives the null as the current position.
        Position currentPosition = PositionStorage.getStoredPosition(context, LOG_TAG);
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i], currentPosition);
        }
        // Asks for a fresh fix, which LocationUpdateReceiver stores for the next redraw.
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // An override deadline of 0 makes the job runnable immediately, and scheduling the
            // same id again replaces any pending copy instead of stacking jobs.
            jobScheduler.schedule(new JobInfo.Builder(Defines.LOCATION_SERVICE_JOB_ID,
                    new ComponentName(context, LocationJobService.class)).setOverrideDeadline(0).build());
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Redraws every instance of this concrete provider, not only the resized one, and goes
        // through onUpdate so the periodic update job is restarted as well.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
        onUpdate(context, appWidgetManager, widgetIds);
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId, Position currentPosition) {
        Log.d(LOG_TAG, "updateAppWidget for appWidgetId " + appWidgetId);

        // The same file name WsWidgetConfig builds for a non-negative id, so settings written
        // there are read here.
        String tag = LOG_TAG + appWidgetId;
        SharedPreferences prefs = context.getSharedPreferences(tag, 0);

        // Both conditions are needed: without a known position the widget keeps its saved centre
        // even when following is on.
        if (prefs.getBoolean("followPos", false) && currentPosition != null) {
            viewPosition = selectViewPosition(currentPosition);
        } else {
            Log.v(LOG_TAG, "Preference longitude "
                    + prefs.getInt("longitude", Defines.DEF_LONGITUDE)
                    + " for tag "
                    + tag);
            viewPosition = new Position(prefs.getInt("longitude", Defines.DEF_LONGITUDE), prefs.getInt("latitude", Defines.DEF_LATITUDE));
        }

        int opacity = prefs.getInt("opacity", 127);
        int twilightOpacity = prefs.getInt("twilightOpacity", 127);
        float saturation = prefs.getFloat("saturation", Defines.DEF_SATURATION);
        int cityNightIntensity = prefs.getInt("cityNightInt", 0);
        int cityDayIntensity = prefs.getInt("cityDayInt", 0);
        boolean drawEquator = prefs.getBoolean("drawEquator", false);
        boolean drawTropics = prefs.getBoolean("drawTropics", false);
        boolean drawPolarCircles = prefs.getBoolean("drawPolarCircles", false);
        boolean drawMarkLatitude = prefs.getBoolean("drawMarkLatitude", false);

        WorldShade ws = new WorldShade(context, viewPosition, opacity, twilightOpacity,
                currentPosition, saturation);
        ws.setCityDayIntensity(cityDayIntensity);
        ws.setCityNightIntensity(cityNightIntensity);
        ws.setDrawEquator(drawEquator);
        ws.setDrawTropics(drawTropics);
        ws.setDrawPolarCircles(drawPolarCircles);
        ws.setDrawMarkLatitude(drawMarkLatitude);
        ws.init();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_w1);

        // convert dp to pixels
        float scale = context.getResources().getDisplayMetrics().density;
        // Stored margin is in dp; adding 0.5 before the int cast rounds to the nearest pixel, e.g.
        // 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
        int margin = (int) (prefs.getInt("margin", Defines.DEF_MARGIN_DP) * scale + 0.5f);
        views.setViewPadding(R.id.image, margin, margin, margin, margin);
        views.setImageViewBitmap(R.id.image, ws.getBitmap());

        Intent intent = new Intent(context, SolarDataApp.class);
        // The cast truncates toward zero; both branches above produce whole-degree positions, so
        // nothing is lost.
        intent.putExtra("latitude", (int) viewPosition.latitude);
        intent.putExtra("longitude", (int) viewPosition.longitude);
        intent.putExtra("appWidgetId", appWidgetId);
        Log.v(LOG_TAG,
                String.format("Creating intent with longitude %d, latitude %d",
                        intent.getIntExtra("longitude", -23),
                        intent.getIntExtra("latitude", -23)));
        // Using the widget id as request code keeps one PendingIntent per widget; with a shared
        // code, intents differing only in extras would collapse into one, and FLAG_UPDATE_CURRENT
        // refreshes the extras on each redraw.
        PendingIntent pendingIntentActivity = PendingIntent.getActivity(context, appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.image, pendingIntentActivity);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Only the location job is cancelled here before the stored position is dropped.
            jobScheduler.cancel(Defines.LOCATION_SERVICE_JOB_ID);
        }
        PositionStorage.clear(context, LOG_TAG);
    }

    private Position selectViewPosition(Position currentPosition) {
        return selectViewPosition(currentPosition.longitude, currentPosition.latitude);
    }

    /**
     * Longitude is shifted into 0..360 and rounded to the nearest 10, e.g. -73.9 → 286.1 + 5 =
     * 291.1 → 291 / 10 = 29 → 290. Latitude falls into one of three bands: below -5 gives -20,
     * below 25 gives 10, otherwise 40, so 48.8 gives 40.
     */
    private Position selectViewPosition(double longitude, double latitude) {
        int dLon = (int) ((longitude < 0 ? longitude + 360 : longitude) + 5) / 10;
        dLon *= 10;
        int dLat;
        if (latitude < -5) {
            dLat = -20;
        } else if (latitude < 25) {
            dLat = 10;
        } else {
            dLat = 40;
        }
        // Inputs from 355 up to 360 (or -5 up to 0 before the shift) round to 360, which is folded
        // back to 0 to stay in 0..350.
        if (dLon == 360) {
            dLon = 0;
        }
        return new Position(dLon, dLat);
    }
}
