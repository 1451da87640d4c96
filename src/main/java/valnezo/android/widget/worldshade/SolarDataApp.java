/*
 * Shows a shaded globe with sunrise, sunset and twilight times for either the device location or a
 * point tapped on the globe. onCreate reads the launch intent and the widget config to build the
 * WorldShade renderer. onStart loads the cached location and, once coarse location permission is
 * granted, starts updates. SolarDataProvider results arrive in solarDataUpdate, which refreshes
 * the globe mark, the header text, the time table and the time bar. rotateGlobe, flipGlobe,
 * advanceTime and setMark change the view or the date and redraw the bitmap, and premium state is
 * kept in SharedPreferences.
 */
package valnezo.android.widget.worldshade;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import valnezo.android.solardata.LocationData;
import valnezo.android.solardata.SolarDataProvider;
import valnezo.android.world.Position;
import valnezo.android.world.WorldShade;

public class SolarDataApp extends Activity implements SolarDataListener, PurchaseListener {
    /**
     * Doubles as the SharedPreferences file name, so the isPremium and ShowUsageLevel keys live in
     * a file with this name.
     */
    private final String LOG_TAG = "WorldShadeWidget2";
    /**
     * Last data reported by the provider; set to null by setMark until data for the tapped point
     * arrives, and guarded by this activity's monitor in the synchronized update methods.
     */
    private LocationData locData;
    private SolarDataProvider dataProvider;
    private Spanned formattedText;
    /**
     * Time shown on the globe, time bar and header; advanceTime changes this object in place.
     */
    private Date mDate;
    private TimeBarView tbView;
    private TextView textView;
    private ImageView earthView;
    private SolarSwipeListener solarSwipeListener;
    /**
     * True while the globe tracks the device location, false after the user taps a point; it
     * selects the header title, the time bar zone, the table columns and the map zoom.
     */
    private boolean currentLocationIsMarked = true;
    /**
     * True between onStart and onStop, so permission callbacks only start location updates while
     * the activity is visible.
     */
    private boolean started = false;
    private int appWidgetId;
    private Position viewPosition;
    private WorldShade ws;
    /**
     * Only premiumPurchased sets this; it gates the map button and the standalone city intensity
     * override.
     */
    private boolean mIsPremium = false;
    /**
     * Points at whichever menu was set last, the action bar view from showMenu or the options menu
     * from onCreateOptionsMenu.
     */
    private Menu mMenu;
    private boolean permissionsGranted;
    /**
     * False after advanceTime; it keeps onStart from resetting mDate and makes buildLocationText
     * show the date in red.
     */
    private boolean isCurrentDate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        mDate = new Date();

        // Built before the globe so that getDevicePosition can seed the WorldShade created further
        // down.
        dataProvider = new SolarDataProvider(this, this, true);

        setContentView(R.layout.activity_solar_data);
        earthView = findViewById(R.id.solar_data_app_world_view);
        LinearLayout earthLayout = findViewById(R.id.earth_layout);
        // Tapping the area around the globe drops any tapped point and returns to device location
        // and live time.
        earthLayout.setOnClickListener( view -> {
            currentLocationIsMarked = true;
            dataProvider.setAutoLocation();
            setAutoTime();
        });
        TableLayout tableLayout = findViewById(R.id.table_layout);
        tableLayout.setColumnShrinkable(2, true);

        // Both flags start false, so requestPermissions here can only set permissionsGranted;
        // onStart later starts the updates.
        permissionsGranted = false;
        started = false;
        requestPermissions();

        Button launchMapsButton = findViewById(R.id.launch_maps);
        launchMapsButton.setOnClickListener( view -> {
            if (mIsPremium) {
                // Zoom is 11 for the device location and 9 for a tapped point; 7 is left only when
                // the location data has no time zone.
                int zoom = 7;
                if (locData != null && locData.timeZone != null) {
                    if (!currentLocationIsMarked)
                        zoom = 9;
                    else
                        zoom = 11;
                }
                // Nothing to open before the first location report or while a tapped point loads.
                if (locData == null)
                    return;
                String uriStr = "geo:" + locData.position.latitude + "," + locData.position.longitude + "?z=" + zoom;
                Uri geoLocation = Uri.parse(uriStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
                // Restricts the view intent to this one maps package; the resolveActivity check
                // below skips the launch when nothing can handle it.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            else {
                Toast.makeText(this, getText(R.string.only_in_premium), Toast.LENGTH_SHORT).show();
            }
        });

        textView = findViewById(R.id.solar_text);

        tbView = findViewById(R.id.time_bar);
        tbView.setColorTag("YELLOW");

        Intent intent = this.getIntent();
        Log.d(LOG_TAG, String.format("Launching with intent longitude %d, latitude %d", intent.getIntExtra("longitude", -1), intent.getIntExtra("latitude", -1)));
        // Widget launches pass integer coordinates; a standalone launch falls back to the defaults
        // from Defines.
        viewPosition = new Position(intent.getIntExtra("longitude", Defines.DEF_LONGITUDE), intent.getIntExtra("latitude", Defines.DEF_LATITUDE));

        // INVALID_APPWIDGET_ID marks a standalone launch, which changes the menu title and the
        // city intensity handling in onStart.
        appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

        // Reads the settings of the launching widget, so the globe matches that widget's look.
        WsWidgetConfig cfg = new WsWidgetConfig(this, appWidgetId);
        cfg.read();
        int opaque = cfg.getOpacity();
        int lightOpacity = cfg.getTwilightOpacity();
        float saturation = cfg.getSaturation();
        int cityDayIntensity = cfg.getCityDayIntensity();
        int cityNightIntensity = cfg.getCityNightIntensity();
        boolean drawEquator = cfg.isDrawEquator();
        boolean drawTropics = cfg.isDrawTropics();
        boolean drawPolarCircles = cfg.isDrawPolarCircles();
        boolean drawMarkLatitude = cfg.isDrawMarkLatitude();

        Log.i(LOG_TAG, "Saturation=" + saturation);

        solarSwipeListener = new SolarSwipeListener(this, earthView);
        earthView.setOnTouchListener(solarSwipeListener);

        ws = new WorldShade(this, viewPosition, opaque, lightOpacity,
                dataProvider.getDevicePosition(), saturation);
        ws.setCityDayIntensity(cityDayIntensity);
        ws.setCityNightIntensity(cityNightIntensity);
        ws.setDrawEquator(drawEquator);
        ws.setDrawTropics(drawTropics);
        ws.setDrawPolarCircles(drawPolarCircles);
        ws.setDrawMarkLatitude(drawMarkLatitude);

        // Set every option before init so the first render uses them.
        ws.init();
        showMenu();

        SharedPreferences prefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);
        int tipVal = prefs.getInt("ShowUsageLevel", 0);
        // Shown until the user ticks the do not show box, which stores SHOW_USAGE_LEVEL.
        if (tipVal < Defines.SHOW_USAGE_LEVEL)
            showUsageTip();
    }

    /**
     * Wraps longitude into the range 0 to under 360 for steps smaller than a full turn; for
     * example 350 plus 15 gives 365, which becomes 5.
     */
    void rotateGlobe(int angle) {
        viewPosition.longitude += angle;
        if (angle > 0) {
            if (viewPosition.longitude >= 360.0)
                viewPosition.longitude -= 360.0;
        } else {
            if (viewPosition.longitude < 0.0)
                viewPosition.longitude += 360.0;
        }
        ws.setDefaultViewPosition(viewPosition);
        earthView.setImageBitmap(ws.getBitmap());
    }

    void flipGlobe(int angle) {
        // Latitude moves only until it equals exactly 40 going up or -20 going down; steps of 10
        // from 0 stop after reaching 40.
        if (angle > 0 && viewPosition.latitude != 40.0 || angle < 0 && viewPosition.latitude != -20.0) {
            Log.v(LOG_TAG, "Flipping globe " + angle);
            viewPosition.latitude += angle;
            ws.setDefaultViewPosition(viewPosition);
            earthView.setImageBitmap(ws.getBitmap());
        }
    }

    /**
     * timeToAdd is in milliseconds and may be negative; the globe, time bar and header are redrawn
     * with the moved date.
     */
    void advanceTime(long timeToAdd) {
        mDate.setTime(mDate.getTime() + timeToAdd);
        // We are no longer displaying the current date
        isCurrentDate = false;
        ws.setDate(mDate);
        tbView.setDate(mDate);
        earthView.setImageBitmap(ws.getBitmap());
        buildLocationText();
        updateTextView();
    }

    void setAutoTime() {
        Log.i(LOG_TAG, "Setting auto time");
        mDate = new Date();
        // Since we are reverting to auto time, this must be the current date
        isCurrentDate = true;
        ws.setDate(mDate);
        // Puts the time bar back on its own clock rather than the fixed date that advanceTime
        // sets.
        tbView.setAutoUpdate();
        earthView.setImageBitmap(ws.getBitmap());

        buildLocationText();
        updateTextView();
    }

    /**
     * Converts a tap into fractions of a square image that is centred horizontally, with y
     * measured from the bottom. In a 1000 by 600 view the image is 600 wide and offset by 200, so
     * a tap at (500, 150) becomes x 0.5 and y 0.75.
     */
    void setMark(float x, float y) {
        Log.v(LOG_TAG, String.format("View width %d, height %d. Click x %f, y %f", earthView.getWidth(), earthView.getHeight(), x, y));

        // Translate to the center of the image.
        float viewWidth = earthView.getWidth();
        float imageWidth = Math.min(viewWidth, earthView.getHeight());
        float xTranslateOffset = 0;
        if (viewWidth > imageWidth)
            xTranslateOffset = (viewWidth - imageWidth) * 0.5f;

        x = x - xTranslateOffset;

        x = x / imageWidth;
        y = y / imageWidth;
        y = 1.0f - y;

        ws.clearMarks();
        Position newDataProviderPos = ws.setMarkAtPixels(x, y);
        currentLocationIsMarked = false;
        // Clearing locData makes the map button do nothing until data for the new point arrives.
        locData = null;
        tbView.reset();
        // Tapped in a north or south pole area, where there is no globe?
        if (newDataProviderPos == null) {
            // Reverts to device location and live time instead of asking for data at a null
            // position.
            currentLocationIsMarked = true;
            dataProvider.setAutoLocation();
            setAutoTime();
        }
        if (newDataProviderPos != null)
            dataProvider.setPosition(newDataProviderPos);

        earthView.setImageBitmap(ws.getBitmap());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.world_shade_app, menu);

        SharedPreferences prefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);
        boolean isPremium = prefs.getBoolean("isPremium", false);
        // Disables the second menu item once premium is stored, matching premiumPurchased.
        if (isPremium)
            mMenu.getItem(1).setEnabled(false);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.i(LOG_TAG, "********************** Not launched from widget");
            // With no widget, the first item gets the reconf_app title instead of its default from
            // the menu resource.
            mMenu.getItem(0).setTitle(R.string.reconf_app);
        } else {
            Log.i(LOG_TAG, "********************** Launched from widget");
        }
        return true;
    }

    public void showMenu() {
        ActionMenuView amv = findViewById(R.id.action_menu);
        // Routes the in-layout ActionMenuView clicks through the same handler as the options menu.
        amv.setOnMenuItemClickListener(this::onOptionsItemSelected);
        mMenu = amv.getMenu();
        getMenuInflater().inflate(R.menu.world_shade_app, mMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            showHelp();
        } else if (item.getItemId() == R.id.action_buy_full_version) {
            initiatePurchase();
        } else if (item.getItemId() == R.id.action_reconf_widget) {
            launchReconfWidget();
        } else if (item.getItemId() == R.id.action_rate_me) {
            rateApp();
        } else if (item.getItemId() == R.id.action_about) {
           showAbout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void rateApp() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Launches the review flow only when the request succeeds; a failed request is ignored.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // Nothing to do once the flow has finished.
                });
            }
        });
    }

    private void requestPermissions() {
        List<String> permissions = new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain the permission use before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showRationaleDialog();
                return;
            }
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!permissions.isEmpty()) {
            // The same request code is used in showRationaleDialog; onRequestPermissionsResult
            // ignores it and only checks the grant results.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 43);
        } else {
            permissionsGranted = true;
            // Only starts updates while visible; otherwise onStart starts them because
            // permissionsGranted is now true.
            if (started) {
                dataProvider.loadCachedLocation(this);
                dataProvider.startLocationUpdates(this);
            }
        }
    }

    private void showHelp() {
        (new HelpDialog(this)).show();
    }

    private void showAbout() {
        (new AboutDialog(this)).show();
    }

    private void initiatePurchase() {
        Purchaser purchaser = new Purchaser(this, this);
        purchaser.showDialog();
    }

    private void launchReconfWidget() {
        Intent intent = new Intent(this, WorldAppWidgetConfigureActivity.class);
        Intent originalIntent = this.getIntent();
        intent.putExtra("appWidgetId", appWidgetId);
        // Original integer extras win; the current view position, cast to int, is used only when
        // the launch intent had none.
        intent.putExtra("longitude", originalIntent.getIntExtra("longitude", (int) viewPosition.longitude));
        intent.putExtra("latitude", originalIntent.getIntExtra("latitude", (int) viewPosition.latitude));
        intent.putExtra("isReconf", true);
        this.startActivity(intent);
    }

    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG,"onStart");

        // Keeps a date chosen with advanceTime across stop and start; a live view jumps to the
        // present.
        if (isCurrentDate)
            mDate = new Date();

        SharedPreferences prefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);
        boolean isPremium = prefs.getBoolean("isPremium", false);
        if (isPremium)
            premiumPurchased();

        Purchaser purchaser = new Purchaser(this, this);
        // The activity passes itself as the listener, so a confirmed purchase comes back through
        // premiumPurchased.
        purchaser.checkIfPurchased();

        // Are we on our own and a premium enabled?
        // If so, set both city light intensities to 5
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            if (mIsPremium) {
                ws.setCityDayIntensity(Defines.DEF_CITY_INTENSITY);
                ws.setCityNightIntensity(Defines.DEF_CITY_INTENSITY);
            }
        }

        started = true;

        if (tbView == null) {
            tbView = findViewById(R.id.time_bar);
        }
        tbView.setColorTag("YELLOW");
        tbView.setDate(mDate);

        if (currentLocationIsMarked) {
            // A tapped point is not replaced by the cached device location.
            dataProvider.loadCachedLocation(this);
        }
        if (permissionsGranted)
            dataProvider.startLocationUpdates(this);

        // Redraws for the date chosen above before the first provider report arrives.
        ws.update(mDate);
        earthView.setImageBitmap(ws.getBitmap());

        // Reapplied because onCreateOptionsMenu or showMenu may have reset the title from the menu
        // resource.
        if (mMenu != null && appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            mMenu.getItem(0).setTitle(R.string.reconf_app);
        }
    }

    public void onStop() {
        super.onStop();
        started = false;
        // Stops location updates while not visible; onStart restarts them.
        dataProvider.stopLocationUpdates();
        // Trigger an update for all widgets, so the ones we have been operating on show the current state.
        triggerWidgetUpdate(WorldAppWidgetProvider.class);
        triggerWidgetUpdate(TimeBarWidgetProvider.class);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
    }

    private void updateTextView() {
        // runOnUiThread runs the update at once on the UI thread and posts it otherwise, so any
        // thread may call this.
        runOnUiThread( () -> {
            textView.setText(formattedText);});
    }

    /**
     * Fills the event table from locData; it is called only from locationDataUpdate, after locData
     * has been set.
     */
    private void updateTableView() {
        DateFormat timef = android.text.format.DateFormat.getTimeFormat(this);
        if (locData.timeZone != null) {
            timef.setTimeZone(locData.timeZone);
            // When switching from device time, locData might contain a null
        } else {
            // Location data without a time zone is shown in UTC.
            timef.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        String longTzStr = timef.getTimeZone().getID();
        String tzStr = longTzStr;
        // Long IDs for a tapped point are cut to 17 characters plus an ellipsis, 20 in all, so the
        // extra device time column still fits.
        if (!currentLocationIsMarked && longTzStr.length() > 20) {
            tzStr = longTzStr.substring(0, 17) + "...";
        }
        String deviceTimeHeading = "";
        if (!currentLocationIsMarked)
            deviceTimeHeading = getString(R.string.Device_time);
        TextView timeZoneView = findViewById(R.id.solar_time_zone_id);
        TextView deviceTimeView = findViewById(R.id.solar_time_device);
        final String finalTzStr = tzStr;
        final String finalDeviceTimeHeading = deviceTimeHeading;
        runOnUiThread(() -> {
            timeZoneView.setText(finalTzStr);
            deviceTimeView.setText(finalDeviceTimeHeading);
        });

        // Locks the same monitor as solarDataUpdate, so locData cannot change while the rows are
        // filled.
        synchronized (this) {
            if (locData != null) {
                setTime(locData.civilTwilightBegin, timef, R.id.solar_twilight_begin_local,R.id.solar_twilight_begin);
                setTime(locData.sunrise, timef,R.id.solar_sunrise_local, R.id.solar_sunrise);
                setTime(locData.sunset, timef,R.id.solar_sunset_local, R.id.solar_sunset);
                setTime(locData.civilTwilightEnd, timef,R.id.solar_twilight_end_local, R.id.solar_twilight_end);
                setTime(locData.nauticalTwilightBegin, timef,R.id.solar_nautical_twilight_begin_local , R.id.solar_nautical_twilight_begin);
                setTime(locData.nauticalTwilightEnd, timef,R.id.solar_nautical_twilight_end_local, R.id.solar_nautical_twilight_end);
                setTime(locData.astronomicalTwilightBegin, timef,R.id.solar_astronomical_twilight_begin_local , R.id.solar_astronomical_twilight_begin);
                setTime(locData.astronomicalTwilightEnd, timef,R.id.solar_astronomical_twilight_end_local, R.id.solar_astronomical_twilight_end);
                TextView dayLengthView = findViewById(R.id.solar_day_length);
                // Rounds milliseconds to the nearest minute: 45030000 ms is 750.5 minutes, which
                // rounds to 751 and shows as 12:31.
                int lengthInMinutes = (int) (locData.dayLength / 1000.0 / 60.0 + 0.5);
                int hours = lengthInMinutes / 60;
                int minutes = lengthInMinutes % 60;
                runOnUiThread(() -> dayLengthView.setText(String.format("%02d:%02d", hours, minutes)));
            }
        }
        // Forces the table to redraw after the rows have changed.
        findViewById(R.id.table_layout).invalidate();
    }

    /*
     * Build the location and date text shown above the table
     */
    private void buildLocationText() {
        StringBuilder strb = new StringBuilder();
        Resources res = getResources();

        if (currentLocationIsMarked) {
            strb.append("<b>");
            strb.append(getResources().getString(R.string.Current_location));
            strb.append("</b><br>");
        } else {
            strb.append("<b>");
            strb.append(getResources().getString(R.string.Selected_location));
            strb.append("</b><br>");
        }
        // An address whose text is only the word null is left out, as is a missing one.
        String addrStr = locData != null ? locData.getAddressString() : null;
        if (addrStr != null && !addrStr.trim().equals("null")) {
            strb.append(addrStr);
            strb.append("<br>");
        }
        if (locData != null) {
            if (locData.position != null) {
                strb.append("<b>");
                strb.append(res.getString(R.string.Latitude));
                strb.append(": </b>");
                strb.append(locData.getLatitudeStr());
                strb.append("<br><b>");
                strb.append(res.getString(R.string.Longitude));
                strb.append(": </b>");
                strb.append(locData.getLongitudeStr());
                strb.append("<br>");
            }

            // A date other than the live one is shown in red.
            if (isCurrentDate == false)
                strb.append("<font color=\"#ff6666\">");

            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // The header date uses the location's zone when it has one and the device zone
            // otherwise.
            if (locData != null && locData.timeZone != null) {
                df.setTimeZone(locData.timeZone);
            }

            strb.append(df.format(mDate));

            if (isCurrentDate == false)
                strb.append("</font>");

            strb.append("<br>");
        }

        // Legacy HTML mode turns the br, b and font tags built above into spans; updateTextView
        // shows the result.
        formattedText = HtmlCompat.fromHtml(strb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * id1 gets the main time and id2 the secondary one. For the device location only the
     * device-zone time is shown; for a tapped point id1 gets the time in df's zone and id2 the
     * device-zone time.
     */
    private void setTime(Date date, DateFormat df, int id1, int id2) {
        TextView value = findViewById(id1);
        TextView local = findViewById(id2);
        // A missing event, such as no sunrise during polar night, shows a dash.
        if (date == null) {
            runOnUiThread( () -> {
                value.setText("-");
                local.setText("");
            });
        } else {
            // getTimeFormat follows the device 12 or 24 hour setting in the default zone, giving
            // the device-time column.
            DateFormat localtimef = android.text.format.DateFormat.getTimeFormat(this);
            if (currentLocationIsMarked) {
                runOnUiThread(() -> {
                    value.setText(localtimef.format(date));
                    local.setText("");
                });
            } else {
                String dateStr = df.format(date);
                runOnUiThread(() -> {
                    value.setText(dateStr);
                    local.setText(localtimef.format(date));
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Note: If request is cancelled, the result arrays are empty.
        boolean permissionsGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }
        if (permissionsGranted) {
            this.permissionsGranted = true;
            // When not visible, onStart starts the updates through permissionsGranted.
            if (started) {
                dataProvider.loadCachedLocation(this);
                dataProvider.startLocationUpdates(this);
            }
        }
    }

    @Override
    synchronized public void solarDataUpdate(LocationData data) {
        Log.v(LOG_TAG, "SolarDataUpdate >>>");
        // The mark moves only while following the device and only when the position changes, which
        // avoids redrawing the bitmap on every repeat report.
        if (currentLocationIsMarked && data.position != null) {
            if (locData == null || !data.position.equals(locData.position)) {
                ws.clearMarks();
                ws.setMarkAtPosition(data.position);
                runOnUiThread(() -> {
                    earthView.setImageBitmap(ws.getBitmap());
                });
            }
            // The time bar uses the device zone for the device location and the reported zone for
            // a tapped point.
            tbView.setTimeZone(TimeZone.getDefault());
        } else {
            tbView.setTimeZone(data.timeZone);
        }
        if (locData == null)
            Log.v(LOG_TAG, String.format("solarDataUpdate: Changing location data from null to [%s]", data.position));
        else
            Log.v(LOG_TAG, String.format("solarDataUpdate: Changing location data from [%s] to [%s]", locData.position, data.position));
        // Set before the text and table are rebuilt, since both read locData.
        locData = data;
        buildLocationText();
        updateTextView();
        locationDataUpdate(data);
    }

    /**
     * Reentrant on the same monitor as solarDataUpdate; it fills the table, then gives the events
     * to the time bar and asks it to lay out again.
     */
    private synchronized void locationDataUpdate(LocationData data) {
        updateTableView();
        tbView.setEvents(data);
        runOnUiThread( () -> tbView.requestLayout());
    }

    /**
     * Each band gets weight 3 when its begin time exists; otherwise 2 when a brighter band has
     * times, else 1 (astronomical falls back to 2). With no sunrise and no civil begin but
     * nautical and astronomical present, the weights are sunrise 1, civil 1, nautical 3,
     * astronomical 3.
     * Indexed as the events, for TimeBarView.setEvents.
     */
    static int[] getEventWeights(LocationData data) {
        int sunriseWeight;
        int weight = 0;

        if (data.sunrise != null)
            weight = 3;
        else
            weight = 1;
        sunriseWeight = weight;

        if (data.civilTwilightBegin != null)
            weight = 3;
        else {
            if (data.sunrise != null)
                weight = 2;
            else
                weight = 1;
        }
        int civilTwilightWeight = weight;

        if (data.nauticalTwilightBegin != null)
            weight = 3;
        else {
            if (data.sunrise != null || data.civilTwilightBegin != null)
                weight = 2;
            else
                weight = 1;
        }
        int nauticalTwilightWeight = weight;

        // Astronomical twilight never drops below 2.
        if (data.astronomicalTwilightBegin != null)
            weight = 3;
        else
            weight = 2;
        int astronomicalTwilightWeight = weight;

        // Daylight copies the sunrise weight when any begin time exists; with all four missing the
        // result is {2, 1, 1, 2}.
        if (data.sunrise != null || data.civilTwilightBegin != null || data.nauticalTwilightBegin != null || data.astronomicalTwilightBegin != null)
            weight = sunriseWeight;
        else
            weight = 2;
        int daylightWeight = weight;

        return new int[]{astronomicalTwilightWeight, nauticalTwilightWeight, civilTwilightWeight, daylightWeight};
    }

    // Broadcast an update to every widget instance of the given provider.
    private void triggerWidgetUpdate(Class c) {
        Intent updateIntent = new Intent(this, c);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Sends every instance ID of the given provider, so every widget of that kind refreshes.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this.getApplication())
                .getAppWidgetIds(new ComponentName(this.getApplication(), c)));
        sendBroadcast(updateIntent);
    }

    @Override
    public void premiumPurchased() {
        Log.i("WorldShadeWidget2", String.format("%s: premiumPurchased", this.getClass().getName()));
        SharedPreferences prefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Persisted so that onStart and onCreateOptionsMenu restore premium on later launches.
        editor.putBoolean("isPremium", true);
        editor.apply();
        ViewGroup vg = findViewById(R.id.adInsertPoint);
        // Empties the adInsertPoint container once premium is active.
        vg.removeAllViews();
        vg.invalidate();
        mIsPremium = true;
        // Unlocks the premium behaviour of the swipe listener.
        solarSwipeListener.setPremium();

        if (mMenu != null) {
            mMenu.getItem(1).setEnabled(false);
        }
    }

    private void showUsageTip() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.app_usage_title);
        View dialogLayout = getLayoutInflater().inflate(R.layout.usage_msg_dialog, null);
        dialogBuilder.setView(dialogLayout).setPositiveButton(R.string.ok, (dialog, whichButton) -> {});
        AlertDialog dialog = dialogBuilder.create();
        CheckBox checkBoxDoNotShow = dialogLayout.findViewById(R.id.checkbox_do_not_show);
        checkBoxDoNotShow.setOnClickListener( view -> {
            boolean checked = ((CheckBox) view).isChecked();
            SharedPreferences prefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only ticking the box writes the level; unticking it later does not clear the stored
            // value.
            if (checked) {
                editor.putInt("ShowUsageLevel", Defines.SHOW_USAGE_LEVEL);
                editor.apply();
            }
        });
        dialog.show();
    }

    private void showRationaleDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.rationale_dialog_message);
        alertDialogBuilder.setTitle(R.string.rationale_dialog_title);
        alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // try requesting permissions again
                        List<String> permissions = new ArrayList<String>();
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        // Same request code as requestPermissions, so the answer comes back
                        // through onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(SolarDataApp.this, permissions.toArray(new String[0]), 43);
                    }
                });
        // Cancel leaves permissionsGranted false, so no location updates start.
        alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
