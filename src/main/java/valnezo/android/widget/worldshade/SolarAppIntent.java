/*
 * Builds an explicit intent that starts SolarDataApp with a snapshot of one widget's settings:
 * view position, follow flag, line-drawing flags, opacities, saturation and city-light
 * intensities, each under its Defines key. Values are read from WsWidgetConfig at construction, so
 * later config changes are not carried.
 */
package valnezo.android.widget.worldshade;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class SolarAppIntent extends Intent {
    SolarAppIntent( Context context, WsWidgetConfig widgetConfig) {
        super( context, SolarDataApp.class);
        // The cast truncates toward zero, so latitude 40.7 is sent as 40 and -3.9 as -3; the
        // receiver gets whole degrees only.
        this.putExtra( Defines.LATITUDE_TAG, (int)widgetConfig.getViewPosition().latitude);
        this.putExtra( Defines.LONGITUDE_TAG, (int)widgetConfig.getViewPosition().longitude);
        this.putExtra( Defines.FOLLOW_POS_TAG, widgetConfig.isFollowPos());
        this.putExtra( Defines.DRAW_EQUATOR_TAG, widgetConfig.isDrawEquator());
        this.putExtra( Defines.DRAW_TROPICS_TAG, widgetConfig.isDrawTropics());
        this.putExtra( Defines.DRAW_POLAR_CIRCLES_TAG, widgetConfig.isDrawPolarCircles());
        this.putExtra( Defines.DRAW_MARK_LATITUDE_TAG, widgetConfig.isDrawMarkLatitude());
        this.putExtra( Defines.OPACITY_TAG, widgetConfig.getOpacity());
        this.putExtra( Defines.TWILIGHT_OPACITY_TAG, widgetConfig.getTwilightOpacity());
        this.putExtra( Defines.SATURATION_TAG, widgetConfig.getSaturation());
        this.putExtra( Defines.CITY_NIGHT_INTENSITY_TAG, widgetConfig.getCityNightIntensity());
        this.putExtra( Defines.CITY_DAY_INTENSITY_TAG, widgetConfig.getCityDayIntensity());
        // A negative id leaves the widget id extra out entirely.
        if ( widgetConfig.getId() >= 0) this.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getId());
    }
}
