/*
 * Base widget provider that keeps a periodic WidgetUpdateJobService job running and delegates
 * drawing to subclasses through updateAppWidgets. The periodic job is scheduled when the first
 * widget is enabled and rescheduled after each update, restore or upgrade broadcast. On disable,
 * four job ids are cancelled. A CLOCK_WIDGET_UPDATE broadcast redraws every instance of the
 * concrete subclass without touching the schedule.
 */
package valnezo.android.widget.worldshade;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class WsWidgetProvider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        Log.d("WorldShadeWidget2", this.getClass().getName() + "::onEnabled");
        super.onEnabled(context);
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        startUpdates(context, jobScheduler);
    }

    @Override
    public void onDisabled(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            stopUpdates(jobScheduler);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAppWidgets(context, appWidgetManager, appWidgetIds);
        // Restarting on every update cancels and re-schedules the periodic job, so its period
        // counts from the latest redraw.
        restartUpdates(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first dispatches the standard widget actions to onUpdate, onEnabled and
        // the rest; only the two custom actions are handled below.
        super.onReceive(context, intent);
        if (Defines.CLOCK_WIDGET_UPDATE.equals(intent.getAction())) {
            // getClass() is the concrete subclass, so each provider refreshes only its own widget
            // instances.
            ComponentName thisProvider = new ComponentName(context.getPackageName(),
                    this.getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisProvider);
            updateAppWidgets(context, appWidgetManager, appWidgetIds);
        } else if (Defines.WIDGET_UPGRADED.equals(intent.getAction())){
            restartUpdates(context);
        }

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        restartUpdates(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Unlike the world provider's override, this redraws only the widget whose options
        // changed.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    protected void restartUpdates(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Cancelling first makes the new periodic job start a fresh period; cancelling an id
            // with no job does nothing.
            stopUpdates(jobScheduler);
            startUpdates(context, jobScheduler);
        }
    }

    /**
     * Jobs of the other widget types are cancelled too, since they share this app's JobScheduler;
     * the periodic job and the one-shot location job are both among them.
     */
    private void stopUpdates(JobScheduler jobScheduler) {
        jobScheduler.cancel(Defines.LOCATION_SERVICE_JOB_ID);
        jobScheduler.cancel(Defines.WORLD_WIDGET_UPDATE_SERVICE_JOB_ID);
        jobScheduler.cancel(Defines.TIME_BAR_WIDGET_UPDATE_SERVICE_JOB_ID);
        jobScheduler.cancel(Defines.WIDGET_UPDATE_SERVICE_JOB_ID);
    }

    private void startUpdates(Context context, JobScheduler jobScheduler) {
        JobInfo.Builder jobInfoBuilder =
                new JobInfo.Builder(
                        Defines.WIDGET_UPDATE_SERVICE_JOB_ID,
                        new ComponentName(context, WidgetUpdateJobService.class));
        // every 15 minutes
        jobInfoBuilder.setPeriodic(Defines.WIDGET_UPDATE_PERIOD_MS);
        // The result is JobScheduler.RESULT_SUCCESS or RESULT_FAILURE and is only logged, never
        // acted on.
        int result = jobScheduler.schedule(jobInfoBuilder.build());
        Log.d("WorldShadeWidget2", String.format("%s scheduling widget update: " +
                        "widgetUpdateJobServiceClass=%s " +
                        "jobId=%d result=%d",
                this.getClass().getName(),
                WidgetUpdateJobService.class.getName(),
                Defines.WIDGET_UPDATE_SERVICE_JOB_ID,
                result));
    }

    /**
     * Must redraw each given id; callers may pass an empty array when no instances exist.
     */
    public abstract void updateAppWidgets(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int[] appWidgetIds);
}
