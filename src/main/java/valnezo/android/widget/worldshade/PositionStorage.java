/*
 * Saves, reads and clears one position per named SharedPreferences file, keeping latitude and
 * longitude as floats together with the save time under Defines.TIME_STAMP. Callers pass the same
 * file name to each method to address the same record.
 */
package valnezo.android.widget.worldshade;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import valnezo.android.world.Position;

public class PositionStorage {
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";

    public static void storePosition (Context context, Position position, String sharedPrefsName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences( sharedPrefsName, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // the doubles are narrowed to float, so some precision is lost.
        sharedPreferences.edit()
                .putFloat( LATITUDE, (float)position.latitude)
                .putFloat( LONGITUDE, (float)position.longitude)
                .putLong( Defines.TIME_STAMP, new Date().getTime())
                .apply();
    }

    public static Position getStoredPosition(Context context, String sharedPrefsName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences( sharedPrefsName, Context.MODE_PRIVATE);
        // -100 is the default for a missing key; if either coordinate reads as -100 the method
        // returns null rather than a partial position.
        float longitude = sharedPreferences.getFloat( LONGITUDE, -100);
        float latitude = sharedPreferences.getFloat( LATITUDE, -100);
        return (longitude == -100 || latitude == -100) ? null : new Position( longitude, latitude);
    }

    public static void clear(Context context, String sharedPrefsName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences( sharedPrefsName, Context.MODE_PRIVATE);
        // Only the three keys written by storePosition are removed; other values in the same file
        // remain.
        sharedPreferences.edit().remove(Defines.TIME_STAMP).remove(LONGITUDE).remove(LATITUDE).apply();
    }
}
