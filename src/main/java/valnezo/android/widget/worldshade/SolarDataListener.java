/*
 * Callback through which new location and solar event data is delivered.
 */
package valnezo.android.widget.worldshade;

import valnezo.android.solardata.LocationData;

public interface SolarDataListener {
    void solarDataUpdate(LocationData locData);
}
