/*
 * Handles the broadcast requested by LocationJobService and stores the result's last location
 * through PositionStorage. Intents with another action, without a location result, or with no last
 * location are ignored.
 */
package valnezo.android.widget.worldshade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import valnezo.android.world.Position;

public class LocationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WorldShadeWidget2", getClass().getName() + " received " + intent.getAction());
        if (Defines.LOCATION_UPDATE_ACTION.equals(intent.getAction())) {
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                // Takes the most recent fix in the result; with a single-update request this is
                // normally the only one.
                Location location = locationResult.getLastLocation();
                if (null != location) {
                    PositionStorage.storePosition(context, new Position(location), "WorldShadeWidget2");
                }
            }
        }
    }

}
