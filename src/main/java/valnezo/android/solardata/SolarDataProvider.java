package valnezo.android.solardata;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import valnezo.android.widget.worldshade.PositionStorage;
import valnezo.android.widget.worldshade.SolarDataListener;
import valnezo.android.world.InternalShade;
import valnezo.android.world.Position;

/**
 * Works out the sun's events for the device position or for a selected place on the current day,
 * and hands them to the listener.
 */
public class SolarDataProvider {
    private static final String LOG_TAG = "WorldShadeWidget2";
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long UPDATE_INTERVAL_MS = 10 * 60 * 1000L;

    private final Context context;
    private final SolarDataListener listener;
    /**
     * When set, each fix is stored with PositionStorage, where the widgets read it.
     */
    private final boolean storePosition;
    private Position devicePosition;
    /**
     * A tapped place; null while the device position is shown.
     */
    private Position selectedPosition;
    private FusedLocationProviderClient locationClient;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            if (location != null) {
                setDevicePosition(new Position(location));
            }
        }
    };

    public SolarDataProvider(Context context, SolarDataListener listener, boolean storePosition) {
        this.context = context;
        this.listener = listener;
        this.storePosition = storePosition;
    }

    public Position getDevicePosition() {
        return devicePosition;
    }

    /**
     * Shows a tapped place, in the nautical time zone of its longitude.
     */
    public void setPosition(Position position) {
        selectedPosition = position;
        LocationData data = getLocationData(position, new Date(), getNauticalTimeZone(position.longitude));
        data.address = getAddress(position);
        listener.solarDataUpdate(data);
    }

    public void setAutoLocation() {
        selectedPosition = null;
        if (devicePosition != null) {
            listener.solarDataUpdate(getLocationData(devicePosition, new Date(), TimeZone.getDefault()));
        }
    }

    public void loadCachedLocation(Activity activity) {
        Position position = PositionStorage.getStoredPosition(activity, LOG_TAG);
        if (position != null) {
            devicePosition = position;
            if (selectedPosition == null) {
                setAutoLocation();
            }
        }
    }

    public void startLocationUpdates(Activity activity) {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(activity);
        }
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "No location permission", e);
        }
    }

    public void stopLocationUpdates() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void setDevicePosition(Position position) {
        devicePosition = position;
        if (storePosition) {
            PositionStorage.storePosition(context, position, LOG_TAG);
        }
        if (selectedPosition == null) {
            setAutoLocation();
        }
    }

    private String getAddress(Position position) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(position.latitude, position.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (IOException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "No address for " + position, e);
            return null;
        }
    }

    /**
     * The zone of whole hours that a ship would keep there, for want of a time-zone service:
     * longitude 100 E gives GMT+07:00.
     */
    static TimeZone getNauticalTimeZone(double longitude) {
        int hours = (int) Math.round(longitude / 15);
        return TimeZone.getTimeZone(String.format("GMT%s%02d:00", hours < 0 ? "-" : "+", Math.abs(hours)));
    }

    /**
     * The events of the day that holds date in timeZone, from the sunrise equation with the sun
     * 0.833 (refraction and the sun's radius), 6, 12 and 18 degrees below the horizon.
     */
    public static LocationData getLocationData(Position position, Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The sun crosses the meridian where the subsolar longitude equals the place's, and the
        // subsolar point moves west 15 degrees an hour. Two rounds settle the equation of time.
        long transit = calendar.getTimeInMillis();
        for (int i = 0; i < 2; i++) {
            double lag = InternalShade.getSubsolarPosition(new Date(transit)).longitude - position.longitude;
            lag -= 360 * Math.round(lag / 360);
            transit += (long) (lag / 15 * HOUR);
        }
        double declination = Math.toRadians(InternalShade.getSubsolarPosition(new Date(transit)).latitude);
        double latitude = Math.toRadians(position.latitude);

        LocationData data = new LocationData();
        data.position = position;
        data.timeZone = timeZone;
        Date[] sun = getEvent(-0.833, latitude, declination, transit);
        data.sunrise = sun[0];
        data.sunset = sun[1];
        Date[] civil = getEvent(-6, latitude, declination, transit);
        data.civilTwilightBegin = civil[0];
        data.civilTwilightEnd = civil[1];
        Date[] nautical = getEvent(-12, latitude, declination, transit);
        data.nauticalTwilightBegin = nautical[0];
        data.nauticalTwilightEnd = nautical[1];
        Date[] astronomical = getEvent(-18, latitude, declination, transit);
        data.astronomicalTwilightBegin = astronomical[0];
        data.astronomicalTwilightEnd = astronomical[1];
        if (data.sunrise != null) {
            data.dayLength = data.sunset.getTime() - data.sunrise.getTime();
        } else {
            data.dayLength = getHourAngleCosine(-0.833, latitude, declination) < -1 ? 24 * HOUR : 0;
        }
        return data;
    }

    /**
     * The times the sun passes the altitude going up and going down, or nulls when it stays above
     * or below it all day.
     */
    private static Date[] getEvent(double altitude, double latitude, double declination, long transit) {
        double cosHourAngle = getHourAngleCosine(altitude, latitude, declination);
        if (cosHourAngle < -1 || cosHourAngle > 1) {
            return new Date[2];
        }
        long halfArc = (long) (Math.toDegrees(Math.acos(cosHourAngle)) / 15 * HOUR);
        return new Date[]{new Date(transit - halfArc), new Date(transit + halfArc)};
    }

    private static double getHourAngleCosine(double altitude, double latitude, double declination) {
        return (Math.sin(Math.toRadians(altitude)) - Math.sin(latitude) * Math.sin(declination))
                / (Math.cos(latitude) * Math.cos(declination));
    }
}
