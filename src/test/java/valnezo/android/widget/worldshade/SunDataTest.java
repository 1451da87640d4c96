/*
 * Checks the sun times and their drawing: the time-bar widget's pixels, the location text of
 * SolarDataApp, the event times and day lengths from SolarDataProvider, and TimeBarView bands that
 * span the whole day or cross midnight. @Before makes UTC the default time zone and @After
 * restores the saved one. This way date() and any local-time formatting give the same result on
 * every machine. count() samples only the bar's middle row, so the pixel tests measure widths in
 * pixels. Colours are compared exactly as ARGB ints.
 */
package valnezo.android.widget.worldshade;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;
import java.util.TimeZone;

import valnezo.android.solardata.LocationData;
import valnezo.android.solardata.SolarDataProvider;
import valnezo.android.world.Position;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SunDataTest {
    /**
     * Used both as the default zone during each test and as the zone for date().
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long MINUTE = 60 * 1000L;
    private static final int DAY_COLOR = 0xffffd54f;
    private static final int NIGHT_COLOR = 0xff101838;
    private TimeZone defaultZone;

    @Before
    public void useUtc() {
        // Saved so that @After can restore it, even after a failed test.
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(UTC);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void timeBarWidgetDrawsTheDay() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The widget's root view is the ImageView itself; the cast below depends on that.
        int id = widgets.createWidget(TimeBarWidgetProvider.class, R.layout.widget_time_bar);
        ImageView image = (ImageView) widgets.getViewFor(id);
        Bitmap bar = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // At the default position (40 N, 0 E) a day lasts 9 to 15 hours, centred on noon UTC.
        int day = count(bar, DAY_COLOR);
        // With a bar width w, the day pixel count must lie strictly between w*9/24 and w*15/24,
        // using integer division. For w = 240, that is between 90 and 150.
        assertTrue("day pixels " + day, day > bar.getWidth() * 9 / 24 && day < bar.getWidth() * 15 / 24);
        // A point 20 px right of the middle, on the middle row, must be day.
        assertEquals(DAY_COLOR, bar.getPixel(bar.getWidth() / 2 + 20, bar.getHeight() / 2));
        assertTrue(count(bar, NIGHT_COLOR) > 0);
    }

    @Test
    public void appShowsTheStoredDevicePosition() {
        // Stored before the activity is built, so that it starts as the current location.
        PositionStorage.storePosition(RuntimeEnvironment.getApplication(), new Position(-0.13, 51.5), "WorldShadeWidget2");
        SolarDataApp app = Robolectric.buildActivity(SolarDataApp.class).setup().get();
        String text = ((TextView) app.findViewById(R.id.solar_text)).getText().toString();
        assertTrue(text, text.startsWith("Current location") && text.contains("51.50° N"));
        // Both local sunrise and sunset views must show a time in the form h:mm.
        for (int id : new int[]{R.id.solar_sunrise_local, R.id.solar_sunset_local}) {
            String time = ((TextView) app.findViewById(id)).getText().toString();
            assertTrue(time, time.matches(".*\\d+:\\d\\d.*"));
        }
    }

    @Test
    public void sunriseAndSunsetAtGreenwichOnMidsummerDay() {
        // Declination 23.44, latitude 51.48: cos H = (sin -0.833 - sin 51.48 sin 23.44) /
        // (cos 51.48 cos 23.44) = -0.570, H = 124.8 degrees = 8 h 19 min either side of noon,
        // which the equation of time puts at 12:02 UTC.
        LocationData data = SolarDataProvider.getLocationData(new Position(0, 51.48), date(2026, 6, 21, 9), UTC);
        // 12:02 minus 8 h 19 min gives 03:43. The check allows a tolerance of 4 minutes.
        assertEquals(date(2026, 6, 21, 3).getTime() + 43 * MINUTE, data.sunrise.getTime(), 4 * MINUTE);
        // 12:02 plus 8 h 19 min gives 20:21.
        assertEquals(date(2026, 6, 21, 20).getTime() + 21 * MINUTE, data.sunset.getTime(), 4 * MINUTE);
        // Twice 8 h 19 min gives a day length of 16 h 38 min.
        assertEquals((16 * 60 + 38) * MINUTE, data.dayLength, 4 * MINUTE);
        // The twilights begin in order: nautical, then civil, then sunrise.
        assertTrue(data.civilTwilightBegin.before(data.sunrise) && data.nauticalTwilightBegin.before(data.civilTwilightBegin));
        // The sun stays above -18 degrees all night there in June.
        assertNull(data.astronomicalTwilightBegin);
    }

    @Test
    public void polarDaysHaveNoEvents() {
        // At 80 N on the June solstice, the sun never sets.
        LocationData midnightSun = SolarDataProvider.getLocationData(new Position(15, 80), date(2026, 6, 21, 12), UTC);
        assertNull(midnightSun.sunrise);
        assertNull(midnightSun.astronomicalTwilightBegin);
        // A sun that never sets gives a day length of a full 24 hours.
        assertEquals(24 * 60 * MINUTE, midnightSun.dayLength);
        assertArrayEquals(new int[]{2, 1, 1, 2}, SolarDataApp.getEventWeights(midnightSun));

        // At noon the sun climbs to 90 - 80 - 23.44 = -13.4 degrees: astronomical twilight only.
        LocationData polarNight = SolarDataProvider.getLocationData(new Position(15, 80), date(2026, 12, 21, 12), UTC);
        assertNull(polarNight.sunrise);
        assertNull(polarNight.civilTwilightBegin);
        assertNull(polarNight.nauticalTwilightBegin);
        // This is the same check as assertNotNull.
        assertNotEquals(null, polarNight.astronomicalTwilightBegin);
        // The sun never rises, so the day length is zero.
        assertEquals(0, polarNight.dayLength);
        assertArrayEquals(new int[]{3, 1, 1, 1}, SolarDataApp.getEventWeights(polarNight));
    }

    @Test
    public void timeBarDrawsWholeDayAndAcrossMidnightBands() {
        TimeBarView view = new TimeBarView(RuntimeEnvironment.getApplication());
        view.setTimeZone(UTC);
        // 06:00 UTC on 1 January 2026. The bar is drawn for that day in the UTC zone set just
        // above.
        view.setDate(date(2026, 1, 1, 6));
        // Event 0 has no times.
        view.setEvent(0, null, null, 2);
        // Event 3 ends at 02:00, before its 22:00 start, so its band wraps across midnight.
        view.setEvent(3, date(2026, 1, 1, 22), date(2026, 1, 1, 2), 3);
        // A layout of 240 px for 24 hours gives the ten pixels an hour the checks rely on. draw()
        // needs this size to be set first.
        view.layout(0, 0, 240, 10);
        Bitmap bitmap = Bitmap.createBitmap(240, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Ten pixels an hour: 23:00 and 01:00 are day, noon shows the whole-day band.
        assertEquals(DAY_COLOR, bitmap.getPixel(230, 5));
        // x = 10 falls at 01:00, the band's part after midnight.
        assertEquals(DAY_COLOR, bitmap.getPixel(10, 5));
        // x = 120 is noon.
        assertEquals(0xff1f2f66, bitmap.getPixel(120, 5));
    }

    private static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Counts only the middle row, so the result is a width in pixels, not an area.
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == color) {
                count++;
            }
        }
        return count;
    }

    private static Date date(int year, int month, int day, int hour) {
        java.util.Calendar calendar = java.util.Calendar.getInstance(UTC);
        // Clears every field, so that seconds and milliseconds are zero instead of taken from the
        // current time.
        calendar.clear();
        // Calendar months start at 0, so January is month - 1 = 0. Minutes are always 0.
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTime();
    }
}
