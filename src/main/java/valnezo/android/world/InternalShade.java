package valnezo.android.world;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The globe seen from the view position in orthographic projection, lit by the sun at the date.
 * View coordinates: x right, y up, z towards the viewer, in globe radii. Angles are in degrees
 * unless named otherwise.
 */
public class InternalShade {

	/**
	 * The earth's tilt, as WorldShade uses it.
	 */
	private static final double TILT = 23.44227;

	/**
	 * 2000-01-01 12:00 UTC (J2000) in milliseconds.
	 */
	private static final long J2000 = 946728000000L;

	private static final long DAY = 86400000L;

	/**
	 * How far the sun is below the horizon in each shadow; the last is darkest.
	 */
	private static final double[] DEPRESSIONS = { 0, 6, 12, 18 };

	private static final int SELECTED_MARK_COLOR = 0xffff00ff;

	private final List<Mark> marks = new ArrayList<>();

	private Date date;

	private int width;

	private int height;

	private Position viewPosition = new Position(0, 0);

	InternalShade(Date date, int width, int height) {
		this.date = date;
		this.width = width;
		this.height = height;
	}

	/**
	 * The point where the sun is overhead: longitude -180..180, latitude the sun's declination.
	 * Low-precision almanac formulas, good to about a hundredth of a degree in this century.
	 */
	public static Position getSubsolarPosition(Date date) {
		double days = (date.getTime() - J2000) / (double) DAY;
		double meanLongitude = 280.460 + 0.9856474 * days;
		double meanAnomaly = Math.toRadians(357.528 + 0.9856003 * days);
		double eclipticLongitude = Math.toRadians(meanLongitude + 1.915 * Math.sin(meanAnomaly)
				+ 0.020 * Math.sin(2 * meanAnomaly));
		double tilt = Math.toRadians(TILT);
		double declination = Math.asin(Math.sin(tilt) * Math.sin(eclipticLongitude));
		double rightAscension = Math.toDegrees(Math.atan2(
				Math.cos(tilt) * Math.sin(eclipticLongitude), Math.cos(eclipticLongitude)));
		// Apparent minus mean solar time, 4 minutes a degree.
		double equationOfTime = 4 * normalize(meanLongitude - rightAscension);
		double utcHours = Math.floorMod(date.getTime(), DAY) / 3600000.0;
		double longitude = -15 * (utcHours - 12 + equationOfTime / 60);
		return new Position(normalize(longitude), Math.toDegrees(declination));
	}

	/**
	 * Brings an angle into -180..180.
	 */
	private static double normalize(double degrees) {
		degrees %= 360;
		if (degrees > 180) {
			degrees -= 360;
		} else if (degrees < -180) {
			degrees += 360;
		}
		return degrees;
	}

	/**
	 * A point on the globe in view coordinates {x, yUp, z}; z > 0 is the visible side.
	 */
	private double[] toView(double longitude, double latitude) {
		double lambda = Math.toRadians(longitude - viewPosition.longitude);
		double phi = Math.toRadians(latitude);
		double phi0 = Math.toRadians(viewPosition.latitude);
		return new double[] {
				Math.cos(phi) * Math.sin(lambda),
				Math.cos(phi0) * Math.sin(phi) - Math.sin(phi0) * Math.cos(phi) * Math.cos(lambda),
				Math.sin(phi0) * Math.sin(phi) + Math.cos(phi0) * Math.cos(phi) * Math.cos(lambda) };
	}

	/**
	 * Shadow i is the circle of angular radius 90 - DEPRESSIONS[i] around the antisolar point.
	 * Shade turns its canvas by -beta so that the antisolar point lies straight down; there the
	 * circle projects to an ellipse whose centre is displace below the globe's centre.
	 */
	ShadeDescriptor projectShade() {
		Position sun = getSubsolarPosition(date);
		double[] antisolar = toView(sun.longitude + 180, -sun.latitude);
		double x = antisolar[0];
		double yDown = -antisolar[1];
		double z = antisolar[2];
		double sinTheta = Math.sqrt(x * x + yDown * yDown);
		ShadeDescriptor descriptor = new ShadeDescriptor((float) Math.atan2(x, yDown), z < 0);
		float radius = width / 2f;
		for (double depression : DEPRESSIONS) {
			double rho = Math.toRadians(90 - depression);
			descriptor.addShadow((float) (radius * Math.sin(rho)),
					(float) (radius * Math.sin(rho) * Math.abs(z)),
					(float) (radius * Math.cos(rho) * sinTheta));
		}
		return descriptor;
	}

	/**
	 * The marks on the visible side, as boxes of their size in globe-box pixels.
	 */
	Iterator<ProjectedMark> getProjectedMarks() {
		List<ProjectedMark> projected = new ArrayList<>();
		float xRadius = width / 2f;
		float yRadius = height / 2f;
		for (Mark mark : marks) {
			double[] point = toView(mark.position.longitude, mark.position.latitude);
			if (point[2] <= 0) {
				continue;
			}
			float x = (float) (xRadius + xRadius * point[0]);
			float y = (float) (yRadius - yRadius * point[1]);
			float half = mark.size / 2f;
			projected.add(new ProjectedMark(x - half, y - half, x + half, y + half, mark.color));
		}
		return projected.iterator();
	}

	/**
	 * The circle of a latitude, parametrised by t, lies at screen y = cy + minor * sin t (view in
	 * the north) and is visible where sin t > k = -tan(latitude) tan(view latitude).
	 */
	LatitudeDescriptor drawLatitude(float latitude) {
		double phi = Math.toRadians(latitude);
		double phi0 = Math.toRadians(viewPosition.latitude);
		double k = -Math.tan(phi) * Math.tan(phi0);
		if (k >= 1) {
			return new LatitudeDescriptor(0, 0, 0, 0, 0);
		}
		float xRadius = width / 2f;
		float yRadius = height / 2f;
		float major = (float) (xRadius * Math.cos(phi));
		float minor = (float) (yRadius * Math.cos(phi) * Math.abs(Math.sin(phi0)));
		float displace = (float) (yRadius - yRadius * Math.sin(phi) * Math.cos(phi0));
		if (k <= -1) {
			return new LatitudeDescriptor(major, minor, displace, 0, 360);
		}
		double start = Math.toDegrees(Math.asin(k));
		double sweep = 180 - 2 * start;
		// Seen from the south the far side is the lower half, so the arc is mirrored.
		if (phi0 < 0) {
			start = -(180 - start);
		}
		return new LatitudeDescriptor(major, minor, displace, (float) start, (float) sweep);
	}

	/**
	 * 100 when there is no mark at index.
	 */
	float getLatitudeAtMark(int index) {
		if (index < 0 || index >= marks.size()) {
			return 100f;
		}
		return (float) marks.get(index).position.latitude;
	}

	void addMark(Mark mark) {
		marks.add(mark);
	}

	void clearMarks() {
		marks.clear();
	}

	void setDate(Date date) {
		this.date = date;
	}

	void setViewPosition(Position viewPosition) {
		this.viewPosition = viewPosition;
	}

	/**
	 * x and y in globe radii from the centre, y up. Marks the point and returns it, or null off
	 * the globe.
	 */
	Position setMarkAtPixels(float x, float y) {
		if (x * x + y * y > 1) {
			return null;
		}
		double z = Math.sqrt(1 - x * x - y * y);
		double phi0 = Math.toRadians(viewPosition.latitude);
		double sinLatitude = z * Math.sin(phi0) + y * Math.cos(phi0);
		double latitude = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, sinLatitude))));
		double longitude = normalize(viewPosition.longitude
				+ Math.toDegrees(Math.atan2(x, z * Math.cos(phi0) - y * Math.sin(phi0))));
		Position position = new Position(longitude, latitude);
		// The same size as WorldShade's own mark.
		addMark(new Mark((int) (width * 5.0 / 320 + 0.5), position, SELECTED_MARK_COLOR));
		return position;
	}

	void setWidth(int width) {
		this.width = width;
	}

	void setHeight(int height) {
		this.height = height;
	}
}
