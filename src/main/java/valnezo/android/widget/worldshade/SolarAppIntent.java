package valnezo.android.widget.worldshade;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class SolarAppIntent extends Intent {
    SolarAppIntent( Context context, WsWidgetConfig clockConfig) {
        super( context, SolarDataApp.class);
        // Coordinates are sent as whole degrees; the int cast truncates toward zero, so -73.9
        // becomes -73.
        this.putExtra( Defines.LATITUDE_TAG, (int)clockConfig.getViewPosition().latitude);
        this.putExtra( Defines.LONGITUDE_TAG, (int)clockConfig.getViewPosition().longitude);
        this.putExtra( Defines.FOLLOW_POS_TAG, clockConfig.isFollowPos());
        this.putExtra( Defines.DRAW_EQUATOR_TAG, clockConfig.isDrawEquator());
        this.putExtra( Defines.DRAW_TROPICS_TAG, clockConfig.isDrawTropics());
        this.putExtra( Defines.DRAW_POLAR_CIRCLES_TAG, clockConfig.isDrawPolarCircles());
        this.putExtra( Defines.DRAW_MARK_LATITUDE_TAG, clockConfig.isDrawMarkLatitude());
        this.putExtra( Defines.OPACITY_TAG, clockConfig.getOpacity());
        this.putExtra( Defines.TWILIGHT_OPACITY_TAG, clockConfig.getTwilightOpacity());
        this.putExtra( Defines.SATURATION_TAG, clockConfig.getSaturation());
        this.putExtra( Defines.CITY_NIGHT_INTENSITY_TAG, clockConfig.getCityNightIntensity());
        this.putExtra( Defines.CITY_DAY_INTENSITY_TAG, clockConfig.getCityDayIntensity());
        // The widget id extra is added only for ids of zero or more.
        if ( clockConfig.getId() >= 0) this.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, clockConfig.getId());
    }
}
