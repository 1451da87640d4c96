/*
 * Holds a place as a longitude and a latitude in degrees, in public fields that callers may
 * change. One constructor copies both values from an Android Location. Two positions are equal
 * only when both doubles match exactly, and hashCode mixes the two values with a factor of 31.
 */
package valnezo.android.world;

import android.location.Location;

/**
 * A point on the globe in degrees. Callers change the fields in place.
 */
public class Position {

	public double longitude;

	public double latitude;

	public Position(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public Position(Location location) {
		this(location.getLongitude(), location.getLatitude());
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Position)) {
			return false;
		}
		Position position = (Position) other;
		return position.longitude == longitude && position.latitude == latitude;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(longitude) * 31 + Double.hashCode(latitude);
	}

	@Override
	public String toString() {
		return "Position(longitude=" + longitude + ", latitude=" + latitude + ")";
	}
}
