/*
 * Robolectric tests that drive SolarDataApp through its globe view, its solar text, its action
 * menu and its dialogs. start() builds a fresh laid-out activity and stores the controller, the
 * activity and the globe view in fields. The helpers text(), menu(), ev(), touch(), swipe2() and
 * pixels() all read those fields, so each test calls start() first. ev() builds raw multi-pointer
 * MotionEvents and sends them to the globe. touch() and swipe2() build one-finger and two-finger
 * gestures from those events. The tests then check the text, the toasts, the dialogs and the
 * intents the activity starts.
 */
package valnezo.android.widget.worldshade;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valnezo.android.world.Position;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SolarDataAppTest {
    /**
     * Each start() call replaces the controller, the activity and the globe view. The controller
     * is kept so that a test can drive the lifecycle later, as stopTellsBothProvidersToUpdate does
     * with stop().
     */
    private ActivityController<SolarDataApp> controller;
    private SolarDataApp app;
    private View globe;

    private SolarDataApp start() {
        controller = Robolectric.buildActivity(SolarDataApp.class).setup();
        app = controller.get();
        // setup() lays it out (288x240 here); the globe is its centre square.
        globe = app.findViewById(R.id.solar_data_app_world_view);
        // The touch coordinates and pixel reads in the tests depend on a real laid-out size. A
        // globe view of zero size would make them meaningless.
        assertTrue(globe.getWidth() > 0 && globe.getHeight() > 0);
        return app;
    }

    private String text() {
        return ((TextView) app.findViewById(R.id.solar_text)).getText().toString();
    }

    private Menu menu() {
        return ((ActionMenuView) app.findViewById(R.id.action_menu)).getMenu();
    }

    /**
     * xy holds one x,y pair for each pointer, and n = xy.length / 2 is the pointer count, so a
     * trailing odd value is ignored. Pointer ids match their index, 0..n-1. For example,
     * ev(ACTION_MOVE, 200, 100, 300, 100) moves two pointers, id 0 to (200,100) and id 1 to
     * (300,100).
     */
    private void ev(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int f = 0; f < n; f++) {
            props[f] = new MotionEvent.PointerProperties();
            props[f].id = f;
            coords[f] = new MotionEvent.PointerCoords();
            coords[f].x = xy[2 * f];
            coords[f].y = xy[2 * f + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are both now. Meta state, button state, device, edge
        // flags, source and flags are all 0, and the precision is 1. The event goes straight to
        // the globe view's dispatchTouchEvent.
        globe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One-finger gesture: down at the first point, moves through the rest, up at the last. */
    private void touch(float... xy) {
        // One pair gives a tap: down, then up at the same point, with no moves. Each further pair
        // adds one move, and the up repeats the last point.
        ev(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            ev(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        ev(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** Two fingers 100 px apart, dragged 100 px right. */
    private void swipe2() {
        // Puts pointer index 1 into the action bits, so that POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ev(MotionEvent.ACTION_DOWN, 100, 100);
        ev(MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        ev(MotionEvent.ACTION_MOVE, 200, 100, 300, 100);
        ev(MotionEvent.ACTION_POINTER_UP | second, 200, 100, 300, 100);
        // The final up carries only the first pointer, because the second finger has already
        // lifted.
        ev(MotionEvent.ACTION_UP, 200, 100);
        // Runs the work posted to the main looper, such as toasts and text updates, before the
        // assertions look at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOnGlobeSelectsItAndTapOffReturnsToDevice() {
        start();
        // The centre of the globe view in its own pixel coordinates.
        float cx = globe.getWidth() / 2f, cy = globe.getHeight() / 2f;
        touch(cx, cy);
        // The centre of the globe is the view position, longitude 0, latitude 40.
        assertTrue(text(), text().startsWith("Selected location"));
        assertTrue(text(), text().contains("Latitude: 40.00° N"));
        assertTrue(text(), text().contains("Longitude: 0.00° E"));
        // The view's corner lies outside the round globe, so this tap leaves the selection.
        touch(1, 1);
        assertTrue(text(), text().startsWith("Current location"));
    }

    @Test
    public void dragTurnsAndTiltsGlobeWithinLimits() {
        start();
        // Taken before the drags so that the test can prove they redrew the globe bitmap.
        int[] before = pixels();
        // Right by one step from longitude 0 wraps to 350; down stays at the limit 40.
        touch(100, 100, 150, 100, 150, 150, 150, 200);
        // Up by one step tilts to 30.
        touch(100, 100, 100, 50);
        // Drags must not count as taps on the globe.
        assertFalse(text().contains("Selected"));
        assertFalse(Arrays.equals(before, pixels()));
        // The reconfigure intent carries the current view position as int extras. The test reads
        // the turned and tilted position from it.
        menu().performIdentifierAction(R.id.action_reconf_widget, 0);
        Intent reconf = shadowOf(app).getNextStartedActivity();
        assertEquals(350, reconf.getIntExtra("longitude", -1));
        assertEquals(30, reconf.getIntExtra("latitude", -1));
    }

    /**
     * Copies the globe's ARGB pixels row by row. The globe view must be an ImageView holding a
     * BitmapDrawable, or the casts fail.
     */
    private int[] pixels() {
        Bitmap b = ((BitmapDrawable) ((ImageView) globe).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void premiumFeaturesAreGatedUntilPurchase() {
        // A stored device position, so the text has a date line.
        PositionStorage.storePosition(RuntimeEnvironment.getApplication(), new Position(10, 50), "WorldShadeWidget2");
        // Started after the position is stored, so that the app reads it on creation.
        start();
        String dateText = text();
        // Cleared so that the latest toast can only come from the click that follows.
        ShadowToast.reset();
        app.findViewById(R.id.launch_maps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Only in the premium version", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        swipe2();
        assertEquals("Only in the premium version", ShadowToast.getTextOfLatestToast());
        // The gated swipe left the text unchanged.
        assertEquals(dateText, text());
        // Before the purchase, the menu item at index 1 is enabled.
        assertTrue(menu().getItem(1).isEnabled());

        // Unlocks premium directly, without going through billing.
        app.premiumPurchased();
        swipe2();
        Spanned s = (Spanned) ((TextView) app.findViewById(R.id.solar_text)).getText();
        // After the purchase, the same swipe changes the text, and the text carries exactly one
        // coloured span.
        assertNotEquals(dateText, text());
        assertEquals(1, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
        assertFalse(menu().getItem(1).isEnabled());

        // With Google Maps installed, the button opens the device location in it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        app.findViewById(R.id.launch_maps).performClick();
        // From Position(10, 50), the URI lists the latitude first and then the longitude:
        // geo:50.0,10.0, with zoom 11.
        assertEquals("geo:50.0,10.0?z=11", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapsButtonOpensNothingBeforeTheFirstLocation() {
        start();
        app.premiumPurchased();
        // The location permission request goes first.
        shadowOf(app).getNextStartedActivity();
        // No location is stored yet, so the click starts no activity.
        app.findViewById(R.id.launch_maps).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelledPermissionRequestStartsNoLocationUpdates() {
        start();
        // Lets the startup work finish, so that noFix is the settled text.
        shadowOf(Looper.getMainLooper()).idle();
        String noFix = text();
        // Stored before the permission result, so that a granted result has a position to show.
        PositionStorage.storePosition(app, new Position(10, 50), "WorldShadeWidget2");
        // A cancelled request has empty result arrays.
        app.onRequestPermissionsResult(43, new String[0], new int[0]);
        // Empty result arrays leave the text as it was.
        assertEquals(noFix, text());
        // A granted coarse-location result makes the app show the stored position at 50 N.
        app.onRequestPermissionsResult(43, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(text(), text().contains("Latitude: 50.00° N"));
    }

    @Test
    public void menuItemsOpenTheirDialogsAndScreens() {
        start();
        menu().performIdentifierAction(R.id.action_help, 0);
        // getLatestDialog returns the last dialog shown, so each assertion checks the dialog its
        // menu action opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
        menu().performIdentifierAction(R.id.action_about, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        menu().performIdentifierAction(R.id.action_reconf_widget, 0);
        Intent reconf = shadowOf(app).getNextStartedActivity();
        // Reconfiguring opens the widget configure screen with isReconf set to true.
        assertEquals(WorldAppWidgetConfigureActivity.class.getName(), reconf.getComponent().getClassName());
        assertTrue(reconf.getBooleanExtra("isReconf", false));
        menu().performIdentifierAction(R.id.action_buy_full_version, 0);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        assertEquals("Premium version", shadowOf(buy).getTitle());
        // Cleared so that the only toast checked comes from the buy button.
        ShadowToast.reset();
        ((AlertDialog) buy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects billing to be unavailable here. The positive button therefore ends in
        // the billing_unavailable toast, and isPremium is never stored in the WorldShadeWidget2
        // preferences.
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("WorldShadeWidget2", 0).getBoolean("isPremium", false));
    }

    @Test
    public void usageTipShowsUntilDoNotShowIsTicked() {
        start();
        // The first start shows the usage tip.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Cleared so that the next getLatestDialog call sees only dialogs from the next start.
        ShadowDialog.reset();
        start();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // Ticking the box is remembered across activities, so the third start shows no dialog at
        // all.
        tip.findViewById(R.id.checkbox_do_not_show).performClick();
        assertTrue(((CheckBox) tip.findViewById(R.id.checkbox_do_not_show)).isChecked());
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stopTellsBothProvidersToUpdate() {
        start();
        // Moves the activity to the stopped state, which must broadcast widget updates.
        controller.stop();
        Set<String> told = new HashSet<>();
        // Collects the receiver class of each widget-update broadcast. The set merges repeats, so
        // the test checks which providers were told, not how often.
        for (Intent i : shadowOf(app.getApplication()).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()))
                told.add(i.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(WorldAppWidgetProvider.class.getName(),
                TimeBarWidgetProvider.class.getName())), told);
    }
}
