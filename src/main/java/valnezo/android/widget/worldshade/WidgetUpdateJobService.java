package valnezo.android.widget.worldshade;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

/**
 * Service that executes on a schedule to trigger widget updates.
 */
public class WidgetUpdateJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // One scheduled job refreshes both widget types.
        Log.d("WorldShadeWidget2", String.format("%s: onStartJob", getClass().getName()));
        triggerWidgetUpdate(WorldAppWidgetProvider.class);
        triggerWidgetUpdate(TimeBarWidgetProvider.class);
        return false; // No work is being done on another thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("WorldShadeWidget2", String.format("%s: onStopJob", getClass().getName()));
        return false; // No reschedule requested
    }

    private void triggerWidgetUpdate(Class widgetProviderClass) {
        Intent updateWidgetIntent = new Intent(this, widgetProviderClass);
        // Each provider must handle this custom action. The intent names the provider class
        // explicitly, so only that receiver gets it.
        updateWidgetIntent.setAction(Defines.CLOCK_WIDGET_UPDATE);
        sendBroadcast(updateWidgetIntent);
    }
}
