/*
 * Tests the home-screen side of the app: the globe widget provider, the periodic update job, the
 * upgrade receiver and the location receiver. JUnit makes a new instance for each test, so ctx and
 * widgets are fresh each time. tap() checks that a widget shows a drawn globe, clicks it and
 * returns the started intent. sent() gathers the recorded broadcasts of one action.
 * deliverToBothProviders() checks that those broadcasts target exactly the two widget providers
 * and runs them, so that the test can see their effect. Widget settings sit in SharedPreferences
 * named WorldShadeWidget2 followed by the widget id.
 */
package valnezo.android.widget.worldshade;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valnezo.android.world.Position;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetBackgroundTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

    /** Checks that the widget shows a globe, taps it and returns the intent it starts. */
    private Intent tap(int id) {
        // The widget's globe is the child view with the id image.
        ImageView image = widgets.getViewFor(id).findViewById(R.id.image);
        Bitmap globe = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel must not be fully transparent, which shows that a globe was drawn.
        assertNotEquals(0, Color.alpha(globe.getPixel(globe.getWidth() / 2, globe.getHeight() / 2)));
        image.performClick();
        // Takes the started intent out of the record. It is null when the click started nothing.
        return shadowOf(ctx).getNextStartedActivity();
    }

    /** The broadcasts of this action sent so far; clears the record. */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Filters by action only. Broadcasts of other actions are dropped along with the record.
        for (Intent i : shadowOf(ctx).getBroadcastIntents())
            if (action.equals(i.getAction()))
                found.add(i);
        shadowOf(ctx).clearBroadcastIntents();
        return found;
    }

    /** Checks that the intents go to both providers, and delivers them as Android does. */
    private void deliverToBothProviders(List<Intent> intents) throws Exception {
        List<String> to = new ArrayList<>();
        for (Intent i : intents) {
            to.add(i.getComponent().getClassName());
            ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).newInstance()).onReceive(ctx, i);
        }
        // Sorted so that the sending order does not matter. There must be exactly one intent for
        // each provider, and the expected list is in the same alphabetical order.
        Collections.sort(to);
        assertEquals(List.of(TimeBarWidgetProvider.class.getName(), WorldAppWidgetProvider.class.getName()), to);
    }

    @Test
    public void globeWidgetDrawsAndOpensAppAtItsPosition() {
        int id = widgets.createWidget(WorldAppWidgetProvider.class, R.layout.widget_w1);
        // commit() writes at once, so the onUpdate that follows reads these values.
        ctx.getSharedPreferences("WorldShadeWidget2" + id, 0).edit()
                .putInt("longitude", 200).putInt("latitude", -20).putInt("margin", 10).commit();
        new WorldAppWidgetProvider().onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[]{id});
        Intent open = tap(id);
        assertEquals(SolarDataApp.class.getName(), open.getComponent().getClassName());
        assertEquals(200, open.getIntExtra("longitude", -1));
        assertEquals(-20, open.getIntExtra("latitude", -1));
        assertEquals(id, open.getIntExtra("appWidgetId", -1));
        // The margin is stored in dp and turned into pixels rounded half up. At density 1.5, 10 dp
        // gives 15 + 0.5, which truncates to 15.
        int margin = (int) (10 * ctx.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(margin, widgets.getViewFor(id).findViewById(R.id.image).getPaddingLeft());
    }

    @Test
    public void followPosSnapsStoredPositionToViewPosition() {
        int id = widgets.createWidget(WorldAppWidgetProvider.class, R.layout.widget_w1);
        // With followPos set, the widget takes its view position from the stored device position.
        ctx.getSharedPreferences("WorldShadeWidget2" + id, 0).edit().putBoolean("followPos", true).commit();
        // Each case is {stored longitude, stored latitude, expected view longitude, expected view
        // latitude}. For example, a device at -77, -33 gives a view at 280, -20, so negative
        // longitudes come out in the range 0..359.
        double[][] cases = {{123.4, 47, 120, 40}, {-3, 0, 0, 10}, {-77, -33, 280, -20}};
        for (double[] c : cases) {
            // The device position is stored under the app-wide key, not the key of one widget.
            PositionStorage.storePosition(ctx, new Position(c[0], c[1]), "WorldShadeWidget2");
            new WorldAppWidgetProvider().onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[]{id});
            Intent open = tap(id);
            assertEquals((int) c[2], open.getIntExtra("longitude", -1));
            assertEquals((int) c[3], open.getIntExtra("latitude", -1));
        }
    }

    @Test
    public void updateJobSendsWswUpdateToBothProvidersWhichRedraw() throws Exception {
        int id = widgets.createWidget(WorldAppWidgetProvider.class, R.layout.widget_w1);
        ctx.getSharedPreferences("WorldShadeWidget2" + id, 0).edit().putInt("longitude", 90).commit();
        // Builds and creates the service, then starts the job with null parameters.
        Robolectric.buildService(WidgetUpdateJobService.class).create().get().onStartJob(null);
        // The job's update broadcasts must reach both providers. Delivering them makes the globe
        // widget redraw.
        deliverToBothProviders(sent("valnezo.WSW_UPDATE"));
        // After the redraw, the widget keeps its own stored longitude of 90.
        assertEquals(90, tap(id).getIntExtra("longitude", -1));
    }

    @Test
    public void upgradeReschedulesUpdateJob() throws Exception {
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        new OnUpgradeReceiver().onReceive(ctx, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The upgrade receiver itself does not schedule job 1797.
        assertNull(scheduler.getPendingJob(1797));
        // The job is scheduled only once the providers handle the upgrade broadcast.
        deliverToBothProviders(sent(Defines.WIDGET_UPGRADED));
        JobInfo job = scheduler.getPendingJob(1797);
        assertEquals(WidgetUpdateJobService.class.getName(), job.getService().getClassName());
        // The rescheduled job runs WidgetUpdateJobService and repeats periodically.
        assertTrue(job.isPeriodic());
    }

    @Test
    public void locationReceiverStoresResultOfItsActionOnly() {
        Location fix = new Location("fused");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.25);
        Intent other = new Intent(ctx, LocationUpdateReceiver.class).setAction("other")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(fix)));
        // A result under a different action must be ignored.
        new LocationUpdateReceiver().onReceive(ctx, other);
        assertNull(PositionStorage.getStoredPosition(ctx, "WorldShadeWidget2"));
        // The same extras under the receiver's own action are stored.
        new LocationUpdateReceiver().onReceive(ctx, new Intent(other).setAction("Valnezo.LOCATION_UPDATE"));
        // The constructor takes the longitude first. Equality compares both fields exactly, so the
        // stored values must be the fix's values unchanged.
        assertEquals(new Position(-0.25, 51.5), PositionStorage.getStoredPosition(ctx, "WorldShadeWidget2"));
    }
}
