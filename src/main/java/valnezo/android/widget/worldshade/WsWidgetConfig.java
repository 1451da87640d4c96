/*
 * Holds one widget's display settings in memory and copies them to and from a per-widget
 * SharedPreferences file, using the same keys and defaults the provider reads when drawing. read()
 * loads every stored setting and overwrites earlier setter values. Setters and write() return this
 * so calls can be chained, such as setting fields and then writing. Until read() or a setter runs,
 * fields keep Java defaults (zero, false, null).
 */
package valnezo.android.widget.worldshade;

import android.content.Context;
import android.content.SharedPreferences;

import valnezo.android.world.Position;

public class WsWidgetConfig {
    private final Context mContext;

    /**
     * Selects the preferences file; a negative id uses the shared base name without a suffix (see
     * getTag).
     */
    private final int mId;
    private boolean mFollowPos;
    private int mMargin;
    private int mOpacity;
    private int twilightOpacity;
    private float mSaturation;
    private int mCityDayIntensity;
    private int mCityNightIntensity;
    /**
     * Null until read() or setViewPosition runs; write() dereferences it, so one of them must come
     * first.
     */
    private Position mViewPosition;
    private boolean drawEquator;
    private boolean drawTropics;
    private boolean drawPolarCircles;
    private boolean drawMarkLatitude;
    private boolean mIsPremium;

    public WsWidgetConfig(Context applicationContext, int id) {
        this.mContext = applicationContext;
        this.mId = id;
    }

    public int getOpacity() {
        return mOpacity;
    }

    public int getTwilightOpacity() {
        return twilightOpacity;
    }

    public float getSaturation() {
        return mSaturation;
    }

    public int getCityDayIntensity() {
        return mCityDayIntensity;
    }

    public int getCityNightIntensity() {
        return mCityNightIntensity;
    }

    public Position getViewPosition() {
        return mViewPosition;
    }

    public boolean isFollowPos() {
        return mFollowPos;
    }

    public boolean isDrawEquator() {
        return drawEquator;
    }

    public boolean isDrawTropics() {
        return drawTropics;
    }

    public boolean isDrawPolarCircles() {
        return drawPolarCircles;
    }

    public boolean isDrawMarkLatitude() {
        return drawMarkLatitude;
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    public int getId() {
        return mId;
    }

    public int getMargin() {
        return mMargin;
    }

    public WsWidgetConfig setViewPosition(Position viewPosition) {
        this.mViewPosition = viewPosition;
        return this;
    }

    public WsWidgetConfig setFollowPos(boolean followPos) {
        this.mFollowPos = followPos;
        return this;
    }

    public WsWidgetConfig setDrawEquator(boolean drawEquator) {
        this.drawEquator = drawEquator;
        return this;
    }

    public WsWidgetConfig setDrawTropics(boolean drawTropics) {
        this.drawTropics = drawTropics;
        return this;
    }

    public WsWidgetConfig setDrawPolarCircles(boolean drawPolarCircles) {
        this.drawPolarCircles = drawPolarCircles;
        return this;
    }

    public WsWidgetConfig setDrawMarkLatitude(boolean drawMarkLatitude) {
        this.drawMarkLatitude = drawMarkLatitude;
        return this;
    }

    public WsWidgetConfig setOpacity(int opacity) {
        this.mOpacity = opacity;
        return this;
    }

    public WsWidgetConfig setTwilightOpacity(int twilightOpacity) {
        this.twilightOpacity = twilightOpacity;
        return this;
    }

    public WsWidgetConfig setMargin(int margin) {
        this.mMargin = margin;
        return this;
    }

    public WsWidgetConfig setSaturation(float saturation) {
        this.mSaturation = saturation;
        return this;
    }

    public WsWidgetConfig setCityDayIntensity(int cityDayIntensity) {
        this.mCityDayIntensity = cityDayIntensity;
        return this;
    }

    public WsWidgetConfig setCityNightIntensity(int cityNightIntensity) {
        this.mCityNightIntensity = cityNightIntensity;
        return this;
    }

    /**
     * Keys absent from the file take the defaults shown, e.g. opacity and twilight opacity 127,
     * city intensities 0, every draw flag false.
     */
    public void read() {
        SharedPreferences prefs = mContext.getSharedPreferences(getTag(), 0);

        mFollowPos = prefs.getBoolean("followPos", false);
        int longitude = prefs.getInt("longitude", Defines.DEF_LONGITUDE);
        int latitude = prefs.getInt("latitude", Defines.DEF_LATITUDE);
        // Built from stored ints, so a position read back is always in whole degrees.
        mViewPosition = new Position(longitude, latitude);
        mMargin = prefs.getInt("margin", Defines.DEF_MARGIN_DP);
        mOpacity = prefs.getInt("opacity", 127);
        twilightOpacity = prefs.getInt("twilightOpacity", 127);
        mSaturation = prefs.getFloat("saturation", Defines.DEF_SATURATION);
        mCityNightIntensity = prefs.getInt("cityNightInt", 0);
        mCityDayIntensity = prefs.getInt("cityDayInt", 0);
        drawEquator = prefs.getBoolean("drawEquator", false);
        drawTropics = prefs.getBoolean("drawTropics", false);
        drawPolarCircles = prefs.getBoolean("drawPolarCircles", false);
        drawMarkLatitude = prefs.getBoolean("drawMarkLatitude", false);
    }

    /**
     * Coordinates are rounded with Math.round before the int cast, e.g. 12.5 → 13 and -12.5 → -12.
     * apply() updates the in-memory preferences at once and writes the file in the background, so
     * a read() right after sees the new values.
     */
    public WsWidgetConfig write() {
        SharedPreferences prefs = mContext.getSharedPreferences(getTag(), 0);

        // Key names here must match read() and WorldAppWidgetProvider.updateAppWidget exactly; a
        // renamed key would silently fall back to its default on the next read.
        prefs.edit()
                .putInt("longitude", (int) Math.round(mViewPosition.longitude))
                .putInt("latitude", (int) Math.round(mViewPosition.latitude))
                .putBoolean("followPos", mFollowPos)
                .putBoolean("drawEquator", drawEquator)
                .putBoolean("drawTropics", drawTropics)
                .putBoolean("drawPolarCircles", drawPolarCircles)
                .putBoolean("drawMarkLatitude", drawMarkLatitude)
                .putInt("opacity", mOpacity)
                .putInt("twilightOpacity", twilightOpacity)
                .putInt("margin", mMargin)
                .putFloat("saturation", mSaturation)
                .putInt("cityDayInt", mCityDayIntensity)
                .putInt("cityNightInt", mCityNightIntensity)
                .apply();

        return this;
    }

    /**
     * For id 7 this yields "WorldShadeWidget27", the same name the provider builds from its log
     * tag plus the widget id.
     */
    private String getTag() {
        return mId >= 0 ? "WorldShadeWidget2" + mId : "WorldShadeWidget2";
    }
}
