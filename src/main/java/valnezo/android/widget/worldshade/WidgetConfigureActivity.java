/*
 * Gives the widget configuration screens their shared plumbing: reading the widget id from the
 * launch intent, asking for coarse location permission and fetching one location fix that
 * PositionStorage keeps. requestPermissions either asks the system with request code 42 or, when
 * the permission is already held, calls permissionGranted at once. onRequestPermissionsResult
 * calls the same hook after the user grants it. The world widget screen answers the hook by
 * calling requestLocation.
 */
package valnezo.android.widget.worldshade;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import valnezo.android.world.Position;

/**
 * Base class for the configuration activities of the widgets.
 */
public abstract class WidgetConfigureActivity extends Activity {

    /**
     * Also the base name of the shared preference files the subclass reads, so changing it points
     * those reads at different files.
     */
    protected final static String LOG_TAG = "WorldShadeWidget2";

    /**
     * Return the id of the widget the configure activity is created for.
     */
    protected int getAppWidgetId(Intent intent) {
        // With no extras the result is 0; otherwise it is the id extra, or INVALID_APPWIDGET_ID
        // when that key is absent.
        Bundle extras = intent.getExtras();
        int result = 0;
        if (extras != null) {
            result = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return result;
    }

    /*
     * Using the Google API
     */
    protected void requestLocation(final Context context) {
        // Request the current position once and store it.
        Log.v(LOG_TAG, "requestLocation");
        FusedLocationProviderClient mFusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest = LocationRequest.create();
        // A single fix is wanted, so the request ends after the first delivery and never needs
        // removing.
        locationRequest.setNumUpdates(1);
        try {
            // Throws SecurityException without location permission; it is caught below, so nothing
            // is stored and the caller sees no error.
            mFusedLocationClient.requestLocationUpdates(locationRequest,
                    new LocationCallback() {
                        /**
                         * Receive the position for the user location.
                         */
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Log.v(LOG_TAG, "Configuration activity storing position");
                            PositionStorage.storePosition(context,
                                    new Position(locationResult.getLastLocation()), LOG_TAG);
                        }
                    },
                    null);
        } catch (SecurityException x) {
            x.printStackTrace();
        }
    }

    protected void requestPermissions() {
        Log.i(LOG_TAG, "requestPermissions --->");
        List<String> permissionsToRequest = new ArrayList<>();
        // Only coarse location is checked, so at most one permission is ever requested.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!permissionsToRequest.isEmpty()) {
            // 42 must match the code tested in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[0]),
                    42);
        } else {
            // Already granted: the hook runs synchronously, inside the caller.
            permissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which covers the single permission asked for; an empty
        // result array falls to the else branch.
        if (requestCode == 42 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_TAG, "Permission granted");
                permissionGranted();
            } else {
                Log.d(LOG_TAG, "Permission denied");
            }
        } else {
            Log.d(LOG_TAG, "Permission result " + (grantResults.length > 0 ? grantResults[0] : "none")
                    + " for unknown requestCode " + requestCode);
        }

    }

    protected abstract void permissionGranted();
}
