/*
 * Robolectric tests drive the widget settings screen through its real views (touches on the globe,
 * checkbox clicks, seek bar drags) and check what it saves, the result it returns, and how bars
 * snap or refuse values. Each test calls start first, because bar and slide read the screen field
 * it fills. Premium is switched on by calling premiumPurchased on a separately built SolarDataApp,
 * and the screen is then rebuilt so that it sees the change.
 */
package valnezo.android.widget.worldshade;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorldAppWidgetConfigureActivityTest {
    private WorldAppWidgetConfigureActivity screen;

    /**
     * Every launch carries widget id 7, which the Done test later expects back in the result and
     * the config; setup takes the activity through its lifecycle to a resumed, visible state.
     */
    private void start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), WorldAppWidgetConfigureActivity.class);
        screen = Robolectric.buildActivity(WorldAppWidgetConfigureActivity.class,
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
    }

    private SeekBar bar(int id) {
        return screen.findViewById(id);
    }

    /** Drags the bar as a user does: start, move to progress, release. */
    private void slide(int id, int progress) {
        SeekBar bar = bar(id);
        // SeekBar has no public getter for its listener, so it is read from the shadow; calling
        // start and stop around setProgress reproduces a user drag, and the tests rely on whatever
        // the listener does on release.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
        // Runs anything posted to the main looper during release, such as a toast or a changed
        // progress, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ev(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Only x varies: y is fixed at 100 and meta state at 0, and down and event time are the
        // same moment.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100, 0));
    }

    @Test
    public void doneWritesSettingsAndReturnsWidgetId() {
        start(new Intent().putExtra("isReconf", true));
        View globe = screen.findViewById(R.id.world_view);
        // A 50 pixel drag to the right; after it the test expects longitude 350 and latitude 40 to
        // be saved.
        ev(globe, MotionEvent.ACTION_DOWN, 100);
        ev(globe, MotionEvent.ACTION_MOVE, 150);
        ev(globe, MotionEvent.ACTION_UP, 150);
        screen.findViewById(R.id.equator_checkbox).performClick();
        // 40 is already a multiple of five, so it is not snapped; the saved opacity 153 equals 255
        // × 60 / 100.
        slide(R.id.seek_transparency, 40);
        screen.findViewById(R.id.done_button).performClick();

        SharedPreferences prefs = screen.getSharedPreferences("WorldShadeWidget27", 0);
        assertEquals(350, prefs.getInt("longitude", -1));
        assertEquals(40, prefs.getInt("latitude", -1));
        assertTrue(prefs.getBoolean("drawEquator", false));
        assertEquals(153, prefs.getInt("opacity", -1));
        // Settings read and written again keep the margin that Done wrote.
        WsWidgetConfig cfg = new WsWidgetConfig(screen, 7);
        // Reading and writing again through a fresh config for widget 7 must not lose the margin
        // of 20.
        cfg.read();
        cfg.write();
        assertEquals(20, prefs.getInt("margin", -1));
        // Done must return RESULT_OK with the same widget id, finish the screen, and start
        // SolarDataApp carrying the chosen longitude.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
        Intent app = shadowOf(screen).getNextStartedActivity();
        assertEquals(SolarDataApp.class.getName(), app.getComponent().getClassName());
        assertEquals(350, app.getIntExtra("longitude", -1));
    }

    @Test
    public void cityLightsSnapBackWithoutPremium() {
        start(new Intent());
        for (int id : new int[]{R.id.seek_city_day, R.id.seek_city_night}) {
            // Clears earlier toasts so the check below sees only the one raised by this bar.
            ShadowToast.reset();
            slide(id, 7);
            // Without premium a drag to 7 comes back to 0.
            assertEquals(0, bar(id).getProgress());
            assertEquals("Only in the premium version", ShadowToast.getTextOfLatestToast());
        }
        // The test relies on the purchase outliving this SolarDataApp instance, since the screen
        // is rebuilt afterwards.
        Robolectric.buildActivity(SolarDataApp.class).setup().get().premiumPurchased();
        start(new Intent());
        slide(R.id.seek_city_day, 7);
        assertEquals(7, bar(R.id.seek_city_day).getProgress());
    }

    @Test
    public void transparencySnapsToFivesAndTwilightStaysAtOrAbove() {
        start(new Intent());
        // Transparency goes to the nearest multiple of five: 12 becomes 10 and 33 becomes 35.
        slide(R.id.seek_transparency, 12);
        assertEquals(10, bar(R.id.seek_transparency).getProgress());
        slide(R.id.seek_transparency, 33);
        assertEquals(35, bar(R.id.seek_transparency).getProgress());
        // Raising transparency to 35 pushes the twilight bar up to 35 as well.
        assertEquals(35, bar(R.id.seek_twilight_color).getProgress());
        // 20 would fall below transparency 35, so the bar stays at 35.
        slide(R.id.seek_twilight_color, 20);
        assertEquals(35, bar(R.id.seek_twilight_color).getProgress());
        // Above the night value only with premium.
        slide(R.id.seek_twilight_color, 52);
        assertEquals(35, bar(R.id.seek_twilight_color).getProgress());

        Robolectric.buildActivity(SolarDataApp.class).setup().get().premiumPurchased();
        start(new Intent());
        // With premium, 52 is allowed above the night value and snaps to 50.
        slide(R.id.seek_twilight_color, 52);
        assertEquals(50, bar(R.id.seek_twilight_color).getProgress());
        // Lowering transparency to 30 leaves twilight at 50, since that is still above it.
        slide(R.id.seek_transparency, 28);
        assertEquals(30, bar(R.id.seek_transparency).getProgress());
        assertEquals(50, bar(R.id.seek_twilight_color).getProgress());
    }
}
