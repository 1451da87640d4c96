/*
 * Renders a 204 by 204 globe at solstice noon, once centred near the sun and once near its
 * antipode. It then compares the red, green and blue sum of the centre pixel: the day side must be
 * lit and more than three times brighter than the night side.
 */
package valnezo.android.world;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.time.Instant;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldShadeTest {

	// June solstice: the sun stands over about longitude 0, latitude 23.4.
	private static final Date SOLSTICE_NOON = Date.from(Instant.parse("2024-06-21T12:00:00Z"));

	private static int centreBrightness(Position view) {
		WorldShade worldShade = new WorldShade(RuntimeEnvironment.getApplication(), view, 204, 204, null, 1f);
		// The test calls init before setting the date and reading the bitmap.
		worldShade.init();
		worldShade.setDate(SOLSTICE_NOON);
		Bitmap bitmap = worldShade.getBitmap();
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
	}

	@Test
	public void litUnderTheSunDarkOnTheOppositeSide() {
		// The nearest view positions with maps: 3.4 degrees from the sun, and from its antipode.
		int day = centreBrightness(new Position(0, 20));
		int night = centreBrightness(new Position(180, -20));
		// night × 3 < day means day must be more than three times night; the message reports both
		// sums when it fails.
		assertTrue("day " + day + " night " + night, day > 0 && night * 3 < day);
	}
}
