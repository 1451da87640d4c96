/*
 * Holds shared constants for the widget: preference and intent-extra keys, default settings, mark
 * colors and sizes, broadcast action names, timing periods and scheduler job ids, plus one helper
 * that turns a 0–255 opacity into a transparency percentage. The key strings name values passed
 * between components, so changing one changes what readers of the old name find.
 */
package valnezo.android.widget.worldshade;

import android.graphics.Color;

public class Defines {
    public static final String LOG_TAG = "WorldShadeWidget2";

    public static final float EARTH_TILT_DEG = 23.44227f;
    /**
     * Keys for a latitude/longitude pair; SolarAppIntent puts the truncated whole-degree
     * coordinates under these names.
     */
    public static final String LATITUDE_TAG = "latitude";
    public static final String LONGITUDE_TAG = "longitude";
    public static final String OPACITY_TAG = "opacity";
    public static final String TWILIGHT_OPACITY_TAG = "twilightOpacity";
    public static final String SATURATION_TAG = "saturation";
    public static final String CITY_NIGHT_INTENSITY_TAG = "cityNightInt";
    public static final String CITY_DAY_INTENSITY_TAG = "cityDayInt";
    public static final String COLOR_TAG = "color";
    public static final String ASPECT_RATIO_TAG = "aspect_ratio";
    public static final String FOLLOW_POS_TAG = "followPos";
    public static final String DRAW_EQUATOR_TAG = "drawEquator";
    public static final String DRAW_TROPICS_TAG = "drawTropics";
    public static final String DRAW_POLAR_CIRCLES_TAG = "drawPolarCircles";
    public static final String DRAW_MARK_LATITUDE_TAG = "drawMarkLatitude";
    public static final String TIME_STAMP = "timestamp";
    public static final String SHOW_USAGE_LEVEL_TAG = "ShowUsageLevel";
    public static final String MARK_SELECTED_TAG = "markSelected";
    public static final String IS_PREMIUM_TAG = "isPremium";
    public static final String IS_RECONF_TAG = "isReconf";
    public static final String SUN_DATA_JSON_TAG = "sunDataJson";
    public static final String SUN_DATA_UPDATE_AT_TAG = "sunDataUpdateAt";
    public static final String MARGIN_TAG = "margin";
    public static final String COLOR_BLUE = "BLUE";
    public static final String COLOR_YELLOW = "YELLOW";
    public static final String CLOCK_WIDGET_UPDATE = "valnezo.WSW_UPDATE";
    public static final String WIDGET_UPGRADED = "valnezo.WIDGET_UPGRADED";
    /**
     * Default opacity on the 0–255 scale: 255-51 = 204, which getTransparencyPercent reports as 20
     * percent.
     */
    public static final int DEF_OPACITY = (255-51);
    public static final int DEF_TWILIGHT_OPACITY = (255-51);
    public static final float DEF_SATURATION = 1.0f;
    public static final int DEF_CITY_INTENSITY = 5;
    public static final int DEF_LATITUDE = 40;
    public static final int DEF_LONGITUDE = 0;
    public static final String DEF_COLOR = COLOR_YELLOW;
    public static final int LOCATION_MARK_COLOR = Color.RED;
    public static final int SELECTED_LOCATION_MARK_COLOR = 0xffff00ff;
    public static final int LOCATION_MARK_SIZE = 8;
    public static final int DEF_MARGIN_DP = 20;
    /**
     * One minute expressed in milliseconds, 60 * 1000 = 60000.
     */
    public static final long MINUTES = 60 *1000;

    /**
     * Fifteen minutes in milliseconds: 15*60*1000 = 900000, well within int range.
     */
    public static final int WIDGET_UPDATE_PERIOD_MS = 15*60*1000;

    /**
     * Job ids start here and each following id adds one, so the five ids run 0x701 through 0x705
     * and stay distinct; inserting a new id means re-chaining the ones after it.
     */
    public final static int LOCATION_SERVICE_JOB_ID = 0x701;
    public final static int TIME_BAR_WIDGET_UPDATE_SERVICE_JOB_ID = LOCATION_SERVICE_JOB_ID + 1;
    public final static int SUN_DATA_SERVICE_JOB_ID = TIME_BAR_WIDGET_UPDATE_SERVICE_JOB_ID + 1;
    public final static int WORLD_WIDGET_UPDATE_SERVICE_JOB_ID = SUN_DATA_SERVICE_JOB_ID + 1;
    public static final int WIDGET_UPDATE_SERVICE_JOB_ID = WORLD_WIDGET_UPDATE_SERVICE_JOB_ID + 1;
    public static final String LOCATION_UPDATE_ACTION = "Valnezo.LOCATION_UPDATE";


    public static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    public static final String SOLAR_DATA_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static final String SKU = "valnezo_worldshade_premium_upgrade";


    public static final int SHOW_USAGE_LEVEL = 1;

    /**
     * Integer arithmetic truncates: opacity 204 gives (51*100)/255 = 20, 255 gives 0 and 0 gives
     * 100; inputs outside 0–255 give results outside 0–100.
     */
    public static int getTransparencyPercent( int opacity) {
        return (255 - opacity) *100 / 255;
    }
}
