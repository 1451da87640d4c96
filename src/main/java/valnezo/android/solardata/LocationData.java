package valnezo.android.solardata;

import java.util.Date;
import java.util.TimeZone;

import valnezo.android.world.Position;

/**
 * The sun's events on one day at one place. An event that does not happen that day, as near the
 * poles, is null.
 */
public class LocationData {
    public Position position;
    public TimeZone timeZone;
    public Date sunrise;
    public Date sunset;
    public Date civilTwilightBegin;
    public Date civilTwilightEnd;
    public Date nauticalTwilightBegin;
    public Date nauticalTwilightEnd;
    public Date astronomicalTwilightBegin;
    public Date astronomicalTwilightEnd;
    /**
     * Milliseconds from sunrise to sunset; a whole day under the midnight sun, 0 in polar night.
     */
    public long dayLength;
    String address;

    public String getAddressString() {
        return address;
    }

    public String getLatitudeStr() {
        return format(position.latitude, "N", "S");
    }

    public String getLongitudeStr() {
        return format(position.longitude, "E", "W");
    }

    private static String format(double degrees, String positive, String negative) {
        return String.format("%.2f° %s", Math.abs(degrees), degrees < 0 ? negative : positive);
    }
}
