/*
 * Tests projection of the globe for a 592 by 592 view at June solstice noon. The cases cover
 * mapping a tap to a position, projecting marks, drawing latitude circles, ordering the shadow
 * ellipses and locating the subsolar point. shadeFrom fixes the date and size and sets only the
 * view centre.
 */
package valnezo.android.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalShadeTest {

	private static final Date SOLSTICE_NOON = Date.from(Instant.parse("2024-06-21T12:00:00Z"));

	private static InternalShade shadeFrom(double longitude, double latitude) {
		InternalShade shade = new InternalShade(SOLSTICE_NOON, 592, 592);
		shade.setViewPosition(new Position(longitude, latitude));
		return shade;
	}

	@Test
	public void tapAtCentreGivesViewPositionAndOffGlobeNull() {
		InternalShade shade = shadeFrom(20, 40);
		// The centre point maps back exactly to the view position; a point at 0.8, 0.8 is expected
		// to fall off the globe and give null.
		Position centre = shade.setMarkAtPixels(0, 0);
		assertEquals(20, centre.longitude, 1e-9);
		assertEquals(40, centre.latitude, 1e-9);
		assertNull(shade.setMarkAtPixels(0.8f, 0.8f));
	}

	@Test
	public void farSideMarkIsNotProjected() {
		InternalShade shade = shadeFrom(0, 40);
		// 180, -40 is the antipode of the view centre 0, 40, so this mark is hidden and the
		// iterator yields only the green one.
		shade.addMark(new Mark(8, new Position(180, -40), 0xffff0000));
		shade.addMark(new Mark(8, new Position(0, 40), 0xff00ff00));
		Iterator<ProjectedMark> marks = shade.getProjectedMarks();
		ProjectedMark mark = marks.next();
		assertFalse(marks.hasNext());
		assertEquals(0xff00ff00, mark.color);
		// The view centre is 592 / 2 = 296, so a size 8 mark there spans 296 − 4 = 292 on the left
		// and ends at 296 + 4 = 300 at the bottom.
		assertEquals(292, mark.left, 1e-3);
		assertEquals(300, mark.bottom, 1e-3);
	}

	@Test
	public void equatorFromLatitudeZeroIsALineAndHiddenCircleIsEmpty() {
		LatitudeDescriptor equator = shadeFrom(0, 0).drawLatitude(0);
		// Seen from latitude 0 the equator is edge on: its major radius is the globe radius 296
		// and its minor radius is 0.
		assertEquals(296, equator.majorRadius, 1e-3);
		assertEquals(0, equator.minorRadius, 1e-3);
		// From latitude 40 the globe shows down to latitude -50 only.
		assertEquals(0, shadeFrom(0, 40).drawLatitude(-70).majorRadius, 0);
	}

	@Test
	public void shadowsWidenInOrder() {
		// Viewed from longitude 90, each of the four shadows must have a smaller major radius and
		// a larger crossing than the one before.
		ShadeDescriptor descriptor = shadeFrom(90, 0).projectShade();
		assertEquals(4, descriptor.getShadowCount());
		for (int i = 1; i < 4; i++) {
			assertTrue(descriptor.getShadow(i).majorRadius < descriptor.getShadow(i - 1).majorRadius);
			assertTrue(descriptor.getShadow(i).getCrossing() > descriptor.getShadow(i - 1).getCrossing());
		}
	}

	@Test
	public void subsolarPointAtJuneSolstice() {
		// 23.44 is the Earth's axial tilt, the sun's latitude at the June solstice.
		Position sun = InternalShade.getSubsolarPosition(SOLSTICE_NOON);
		assertEquals(23.44, sun.latitude, 0.02);
		// The equation of time is about -1.7 minutes: 0.4 degrees east.
		assertEquals(0.4, sun.longitude, 0.2);
	}
}
