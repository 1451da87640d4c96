/*
 * Runs as a scheduled job that asks the fused location provider for a single location fix. The fix
 * is not awaited here: it is delivered later as a broadcast to LocationUpdateReceiver. So the job
 * ends as soon as the request is made.
 */
package valnezo.android.widget.worldshade;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationJobService extends JobService {

    private static final String CLOCK_WIDGET_UPDATE = "valnezo.WSW_UPDATE";
    private static final String LOG_TAG = "WorldShadeWidget2";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(LOG_TAG, String.format("%s: onStartJob", getClass().getName()));

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        LocationRequest locationRequest = new LocationRequest();
        // Limits the request to one update, so the provider delivers a single fix and then drops
        // this request.
        locationRequest.setNumUpdates(1);

        // Without coarse location permission no request is made and the job simply ends with
        // nothing stored.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_TAG, String.format("%s: Requesting location.", getClass().getName()));
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                createPendingLocationUpdateIntent(this));
        }
        // Returning false tells the system the work is already done, so jobFinished is never
        // needed; the fix arrives through the broadcast independently of the job.
        return false;
    }

    private PendingIntent createPendingLocationUpdateIntent(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every run reuse one matching pending
        // intent, updating its extras instead of adding another.
        return PendingIntent.getBroadcast(context, 0, createLocationUpdateIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent createLocationUpdateIntent(Context context) {
        return new Intent(context, LocationUpdateReceiver.class).setAction(Defines.LOCATION_UPDATE_ACTION);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(LOG_TAG, String.format("%s: onStopJob", getClass().getName()));
        // Returning true asks the scheduler to run the job again if the system stops it early.
        return true;
    }
}
