/*
 * Runs the world widget's settings screen: it loads the widget's saved settings from a per-widget
 * preference file, draws a live preview with one WorldShade engine, and on Done writes everything
 * through WsWidgetConfig and asks the widget provider to redraw. Sliders, checkboxes and touch
 * drags all change that same engine and then reassign the preview bitmap. The view position is a
 * single mutable Position that dragging edits in place and Done saves. Premium status, from the
 * intent or the app-wide preference file, gates the city intensity sliders and a twilight
 * transparency that differs from the night one.
 */
package valnezo.android.widget.worldshade;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import valnezo.android.world.Position;
import valnezo.android.world.WorldShade;

/**
 * The configuration screen for the world widget.
 */
public class WorldAppWidgetConfigureActivity extends WidgetConfigureActivity {

    /**
     * Widget being configured; when the intent carries no id, Done still saves but leaves the
     * result cancelled.
     */
    private int mAppWidgetId;
    /**
     * Preview engine shared by every listener; each change is followed by getBitmap() to refresh
     * earthView.
     */
    private WorldShade ws;
    /**
     * Changed in place by rotateGlobe and flipGlobe, handed to the engine after each change and
     * saved on Done.
     */
    private Position mViewPosition;

    /**
     * Touch point where the last drag step fired; each axis resets only when its step fires, so
     * small moves add up until they cross the threshold.
     */
    private float dragBaseX, dragBaseY;

    /**
     * True if either the launch intent or the app-wide preference file says so.
     */
    private boolean mIsPremium;

    private ImageView earthView;

    private SeekBar seekSaturation;
    private SeekBar seekMargin;
    private SeekBar mSeekCityDayIntensity;
    private SeekBar mSeekCityNightIntensity;

    private CheckBox followBox;
    private CheckBox drawEquatorBox;
    private CheckBox drawTropicsBox;
    private CheckBox drawPolarCirclesBox;
    private CheckBox drawMarkLatitudeBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Configuration activity created");
        // Set first so that leaving by Back, or finishing without a valid widget id, cancels the
        // widget placement.
        setResult(RESULT_CANCELED);

        // Runs before super.onCreate; if permission is already held it starts a location request
        // straight away through permissionGranted.
        requestPermissions();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure);
        SeekBar seekTransparency = findViewById(R.id.seek_transparency);
        final SeekBar seekTwilight = findViewById(R.id.seek_twilight_color);
        seekMargin = findViewById(R.id.seek_margin);
        seekSaturation = findViewById(R.id.seek_saturation);
        mSeekCityDayIntensity = findViewById(R.id.seek_city_day);
        mSeekCityNightIntensity = findViewById(R.id.seek_city_night);
        earthView = findViewById(R.id.world_view);

        // Read the current settings from the widget in our shared preference storage
        mAppWidgetId = getAppWidgetId(getIntent());
        // Each widget has its own preference file, named from LOG_TAG plus the id extra, with -1
        // standing in when the extra is missing.
        SharedPreferences widgetSpecificSharedPreferences = getSharedPreferences(LOG_TAG + getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, -1), 0);
        int opacity = widgetSpecificSharedPreferences.getInt(
                "opacity", Defines.DEF_OPACITY);
        int twilightOpacity = widgetSpecificSharedPreferences.getInt(
                "twilightOpacity", Defines.DEF_TWILIGHT_OPACITY);
        float saturation = widgetSpecificSharedPreferences.getFloat(
                "saturation", Defines.DEF_SATURATION);
        int cityDayIntensity = widgetSpecificSharedPreferences.getInt(
                "cityDayInt", Defines.DEF_CITY_INTENSITY);
        int cityNightIntensity = widgetSpecificSharedPreferences.getInt(
                "cityNightInt", Defines.DEF_CITY_INTENSITY);
        boolean followPos = widgetSpecificSharedPreferences.getBoolean(
                "followPos", false);
        boolean drawEquator = widgetSpecificSharedPreferences.getBoolean(
                "drawEquator", false);
        boolean drawTropics = widgetSpecificSharedPreferences.getBoolean(
                "drawTropics", false);
        boolean drawPolarCircles = widgetSpecificSharedPreferences.getBoolean(
                "drawPolarCircles", false);
        boolean drawMarkLatitude = widgetSpecificSharedPreferences.getBoolean(
                "drawMarkLatitude", false);

        // Create the plot engine
        ws = new WorldShade(this, mViewPosition, opacity, twilightOpacity, null, saturation);

        // Set the latitude and longitude. Use the values from the intent if the position
        // checkbox is checked. The checkbox indicates that the widget position should
        // be used.
        int lon = widgetSpecificSharedPreferences.getInt("longitude", Defines.DEF_LONGITUDE);
        int lat = widgetSpecificSharedPreferences.getInt("latitude", Defines.DEF_LATITUDE);
        // With follow on, the intent's coordinates win over the stored ones; each falls back to
        // the stored value when its extra is absent.
        if (followPos) {
            lon = getIntent().getIntExtra("longitude", lon);
            lat = getIntent().getIntExtra("latitude", lat);
        }

        // Determine whether the premium features are available
        mIsPremium = getIntent().getBooleanExtra("isPremium", false);
        if (!mIsPremium) {
            // The fallback is the app-wide file named LOG_TAG alone, not the per-widget file.
            SharedPreferences prefs = getSharedPreferences(LOG_TAG, 0);
            mIsPremium = prefs.getBoolean("isPremium", false);
        }

        mViewPosition = new Position(lon, lat);
        ws.setDefaultViewPosition(mViewPosition);

        // Without premium the engine keeps its own city intensities and the sliders are not set
        // from the stored values.
        if (mIsPremium) {
            ws.setCityDayIntensity(cityDayIntensity);
            ws.setCityNightIntensity(cityNightIntensity);
        }

        // Set feature flags for the globe plotting
        ws.setDrawEquator(drawEquator);
        ws.setDrawTropics(drawTropics);
        ws.setDrawPolarCircles(drawPolarCircles);
        ws.setDrawMarkLatitude(drawMarkLatitude);

        // Update the user interface fields
        final int margin = widgetSpecificSharedPreferences.getInt("margin", Defines.DEF_MARGIN_DP);
        // Set before the margin listener is attached below, so the stored value is shown as is,
        // without rounding to a multiple of 5.
        seekMargin.setProgress(margin);
        ((TextView)findViewById(R.id.text_margin)).setText(getString(R.string.margin, seekMargin.getProgress()));
        followBox = findViewById(R.id.follow_checkbox);
        followBox.setChecked(followPos);

        drawEquatorBox = findViewById(R.id.equator_checkbox);
        drawEquatorBox.setChecked(drawEquator);
        // Each of the four boxes pushes its state into the engine and redraws; Done reads the
        // saved value from the box again, not from the engine.
        drawEquatorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ws.setDrawEquator(drawEquatorBox.isChecked());
                earthView.setImageBitmap(ws.getBitmap());
            }
        });

        drawTropicsBox = findViewById(R.id.tropics_checkbox);
        drawTropicsBox.setChecked(drawTropics);
        drawTropicsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ws.setDrawTropics(drawTropicsBox.isChecked());
                earthView.setImageBitmap(ws.getBitmap());
            }
        });

        drawPolarCirclesBox = findViewById(R.id.polar_circles_checkbox);
        drawPolarCirclesBox.setChecked(drawPolarCircles);
        drawPolarCirclesBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ws.setDrawPolarCircles(drawPolarCirclesBox.isChecked());
                earthView.setImageBitmap(ws.getBitmap());
            }
        });

        drawMarkLatitudeBox = findViewById(R.id.current_latitude_checkbox);
        drawMarkLatitudeBox.setChecked(drawMarkLatitude);
        drawMarkLatitudeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ws.setDrawMarkLatitude(drawMarkLatitudeBox.isChecked());
                earthView.setImageBitmap(ws.getBitmap());
            }
        });

        // Update the user interface slider positions and text fields
        int transparencyPercent = Defines.getTransparencyPercent(opacity);
        int twilightTransparencyPercent = Defines.getTransparencyPercent(twilightOpacity);
        // The slider listeners are attached later, so these starting values skip the rounding to 5
        // and the twilight clamp.
        seekTransparency.setProgress(transparencyPercent);
        seekTwilight.setProgress(twilightTransparencyPercent);
        final float saturationSliderUnit = 10.0f;
        // The slider holds tenths, rounded: saturation 1.25 gives 12.5 + 0.5 = 13, which Done
        // reads back as 1.3.
        seekSaturation.setProgress((int)(saturation * saturationSliderUnit + 0.5f));
        // Free users' labels show 0 whatever progress the city sliders hold, while Done still
        // saves those slider values.
        if (mIsPremium) {
            mSeekCityDayIntensity.setProgress(cityDayIntensity);
            mSeekCityNightIntensity.setProgress(cityNightIntensity);
            ((TextView)findViewById(R.id.text_city_day))
                    .setText(getString(R.string.city_day_intensity, cityDayIntensity * 10));
            ((TextView)findViewById(R.id.text_city_night))
                    .setText(getString(R.string.city_night_intensity, cityNightIntensity * 10));
        } else {
            ((TextView)findViewById(R.id.text_city_day)).setText(getString(R.string.city_day_intensity, 0));
            ((TextView)findViewById(R.id.text_city_night)).setText(getString(R.string.city_night_intensity, 0));
        }
        ((TextView)findViewById(R.id.text_transparency))
                .setText(getString(R.string.night_transparency, transparencyPercent));
        ((TextView)findViewById(R.id.text_twilight_color))
                .setText(getString(R.string.twilight_transparency, twilightTransparencyPercent));
        ((TextView)findViewById(R.id.text_saturation))
                .setText(getString(R.string.color_saturation, saturation));
        earthView.setImageBitmap(ws.getBitmap());

        // Drag gesture: a horizontal move past 40 px turns longitude by 10 degrees, a vertical
        // move past 120 px tilts latitude by 30 degrees.
        earthView.setOnTouchListener((v, event) -> {
            Log.v(LOG_TAG, String.format("On touch event. action %d, x %f, y %f",
                    event.getAction(), event.getX(), event.getY()));
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN :
                    dragBaseX = event.getX();
                    dragBaseY = event.getY();
                    // Returning true on down is what keeps the move events coming to this
                    // listener.
                    return true;
                // Detect a grab and move on the image: move the view position if so
                case MotionEvent.ACTION_MOVE:
                    final float dragBaseValue = 40.0f;
                    // Dragging right lowers longitude by 10 and left raises it; a single event
                    // moving 100 px still gives only one step, because the base jumps to the
                    // current point.
                    if(event.getX() - dragBaseX > dragBaseValue){
                        rotateGlobe(-10);
                        dragBaseX = event.getX();
                    } else if(event.getX() - dragBaseX < -dragBaseValue){
                        rotateGlobe(10);
                        dragBaseX = event.getX();
                    }

                    Log.i(LOG_TAG, String.format("Delta y is %f", event.getY() - dragBaseY));
                    final float flipBaseValue = 120.0f;
                    // The bounds limit tilting: starting at latitude 0, downward drags give 30
                    // then 60 and stop, upward drags give -30 and stop, since a step is allowed
                    // only while latitude is below 40 or above -20.
                    if(event.getY() - dragBaseY > flipBaseValue && mViewPosition.latitude < 40){
                        flipGlobe(30);
                        dragBaseY = event.getY();
                    } else if(event.getY() - dragBaseY < -flipBaseValue && mViewPosition.latitude > -20){
                        flipGlobe(-30);
                        dragBaseY = event.getY();
                    }

                    return true;
                case MotionEvent.ACTION_UP :
                    // Up ends the gesture; the next down sets new base points.
                    return false;
                default:
                    Log.e(LOG_TAG, "Unhandled event type " + event.getAction());
            }

            return false;
        });

        // Handle a press on the Done button
        findViewById(R.id.done_button).setOnClickListener(view -> {

            // Every setting is read from the controls, not from the engine, and stored by one
            // write() call.
            WsWidgetConfig wsWidgetConfig = new WsWidgetConfig(this, mAppWidgetId);

            // Transparency percent turns into 0-255 opacity with integer division: 40 gives 60 *
            // 255 / 100 = 153.
            wsWidgetConfig.setViewPosition(mViewPosition).setFollowPos(followBox.isChecked())
                    .setDrawEquator(drawEquatorBox.isChecked())
                    .setDrawTropics(drawTropicsBox.isChecked())
                    .setDrawPolarCircles(drawPolarCirclesBox.isChecked())
                    .setDrawMarkLatitude(drawMarkLatitudeBox.isChecked())
                    .setOpacity((100 - seekTransparency.getProgress()) * 255 / 100)
                    .setTwilightOpacity((100 - seekTwilight.getProgress()) * 255 / 100)
                    .setMargin(seekMargin.getProgress())
                    .setSaturation(seekSaturation.getProgress() / saturationSliderUnit)
                    .setCityDayIntensity(mSeekCityDayIntensity.getProgress())
                    .setCityNightIntensity(mSeekCityNightIntensity.getProgress())
                    .write();

            Log.i(LOG_TAG, "Saving widget configuration. saturation=" + wsWidgetConfig.getSaturation());

            // Launch the app with the new configuration when reconfiguring
            if (getIntent().getBooleanExtra("isReconf", false)) {
                // When the screen was opened to reconfigure, the app is also started with the new
                // settings.
                startActivity(new SolarAppIntent(this, wsWidgetConfig));
            }

            // Add the widget
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Only with a valid id does the provider get an update broadcast for this one
                // widget and the host get RESULT_OK with the id; otherwise the result stays
                // cancelled and finish() still closes the screen.
                Intent intent = new Intent(WorldAppWidgetConfigureActivity.this, WorldAppWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = new int[]{mAppWidgetId};
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
            }
            finish();
        });

        seekTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Enforce that the twilight transparency cannot be lower than
                // the shade transparency.
                final float sliderQuantization = 5.0f;
                // Rounds to multiples of 5: 7 gives 5 and 8 gives 10. Setting the rounded value
                // re-enters this method once with a value that is already rounded, so the nesting
                // stops there.
                int quantizedValue = Math.round(progress / sliderQuantization) * (int)sliderQuantization;
                bar.setProgress(quantizedValue);
                // Premium only pushes twilight up to at least the night value; free users get both
                // sliders moving together.
                if (mIsPremium) {
                    seekTwilight.setProgress(Math.max(quantizedValue, seekTwilight.getProgress()));
                } else {
                    seekTwilight.setProgress(quantizedValue);
                }
                // Percent to 0-255 opacity with rounding: 40 gives 60 * 2.55 + 0.5 = 153.5, so
                // 153.
                ws.setShadeTransparency((int)((100.0f - quantizedValue) * 255f / 100.0f + 0.5f));
                ((TextView)findViewById(R.id.text_transparency)).setText(
                        getString(R.string.night_transparency, quantizedValue));
                earthView.setImageBitmap(ws.getBitmap());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        seekTwilight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                final float sliderQuantization = 5.0f;
                int quantizedValue;
                quantizedValue = Math.round(progress / sliderQuantization) * (int)sliderQuantization;

                // Enforce that the twilight transparency cannot
                // be lower than the shade transparency.
                quantizedValue = Math.max(quantizedValue, seekTransparency.getProgress());
                // Clamped after rounding, so twilight transparency never falls below night
                // transparency.
                bar.setProgress(quantizedValue);
                ws.setTwilightTransparency((int)((100.0f - quantizedValue) * 255f / 100.0f + 0.5f));

                ((TextView)findViewById(R.id.text_twilight_color)).setText(
                        getString(R.string.twilight_transparency, quantizedValue));
                earthView.setImageBitmap(ws.getBitmap());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Free users cannot keep twilight above night: on release it snaps back to the
                // night value and a toast explains why.
                if (!mIsPremium) {
                    if (bar.getProgress() > seekTransparency.getProgress()) {
                        bar.setProgress(seekTransparency.getProgress());
                        Toast.makeText(WorldAppWidgetConfigureActivity.this,
                                getText(R.string.only_in_premium), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        seekSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                final float saturationDenominator = 10.0f;
                // Progress counts tenths: 13 gives saturation 1.3.
                float saturation = progress / saturationDenominator;
                ws.setColorSaturation(saturation);
                ((TextView)findViewById(R.id.text_saturation)).setText(
                        getString(R.string.color_saturation, saturation));
                earthView.setImageBitmap(ws.getBitmap());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {

            }
        });

        mSeekCityDayIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Shared by onProgressChanged and the free-user reset, so engine, label and preview
            // change together; the label shows progress times 10.
            private void setProgress(int progress) {
                ws.setCityDayIntensity(progress);
                ((TextView)findViewById(R.id.text_city_day)).setText(
                        getString(R.string.city_day_intensity, progress * 10));
                earthView.setImageBitmap(ws.getBitmap());
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Free users may drag for a preview, but on release the intensity returns to 0 in
                // the engine and on the bar.
                if (!mIsPremium) {
                    setProgress(0);
                    bar.setProgress(0);

                    Toast.makeText(WorldAppWidgetConfigureActivity.this,
                            getText(R.string.only_in_premium), Toast.LENGTH_SHORT).show();
                }

            }
        });

        mSeekCityNightIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                ws.setCityNightIntensity(progress);
                ((TextView)findViewById(R.id.text_city_night)).setText(
                        getString(R.string.city_night_intensity, progress * 10));
                earthView.setImageBitmap(ws.getBitmap());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (!mIsPremium) {
                    setProgress(0);
                    // Resetting the bar re-enters onProgressChanged with 0, which zeroes the
                    // engine value and the label.
                    bar.setProgress(0);

                    Toast.makeText(WorldAppWidgetConfigureActivity.this,
                            getText(R.string.only_in_premium), Toast.LENGTH_SHORT).show();
                }
            }
        });

        seekMargin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Force to unit 5
                final float unit = 5.0f;
                // Margin snaps to multiples of 5 like the transparency sliders; it changes only
                // the label, not the preview.
                int newProgress = Math.round(progress / unit) * (int)unit;
                bar.setProgress(newProgress);
                ((TextView)findViewById(R.id.text_margin)).setText(
                        getString(R.string.margin, newProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for a new fix each time the screen becomes visible; without permission the base
        // class catches the SecurityException.
        requestLocation(this);
    }

    /**
     * Longitude wraps by a single 360 step, which keeps it in [0, 360) as long as it starts there:
     * 355 + 10 gives 5, and 5 - 10 gives 355.
     */
    private void rotateGlobe(int degrees) {
        mViewPosition.longitude += degrees;
        if (degrees > 0) {
            // Wrap longitudes of 360 and more
            if (mViewPosition.longitude >= 360.0) {
                mViewPosition.longitude -= 360.0;
            }
        } else {
            if (mViewPosition.longitude < 0.0) {
                mViewPosition.longitude += 360.0;
            }
        }
        ws.setDefaultViewPosition(mViewPosition);
        earthView.setImageBitmap(ws.getBitmap());
    }

    private void flipGlobe(int degrees) {
        // No wrap or clamp here; only the touch handler's bounds keep latitude in range.
        mViewPosition.latitude += degrees;
        ws.setDefaultViewPosition(mViewPosition);
        earthView.setImageBitmap(ws.getBitmap());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.widget_conf, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help:
                showHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showHelp() {
        // Help opens as a dialog over this screen.
        new WidgetHelpDialog(this).show();
    }

    @Override
    protected void permissionGranted() {
        // onStart requests too, so with permission already held two single fixes are asked for.
        requestLocation(this);
    }
}
