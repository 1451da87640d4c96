package valnezo.android.widget.worldshade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that informs both the {@see WorldAppWidgetProvider} and the {@see TimeBarWidgetProvider} to update all their instances.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    /**
     * Main entry point for processing a received intent.
     * @param context the context we will use for sending the broadcast
     * @param intent the received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        triggerWidgetUpdate(context, WorldAppWidgetProvider.class);
        triggerWidgetUpdate(context, TimeBarWidgetProvider.class);
    }

    /**
     * Sends a Defines.WIDGET_UPGRADED intent to the given provider, which restarts its update job.
     * @param context the context we will use for sending the broadcast
     * @param clazz the widget provider to refresh
     */
    private void triggerWidgetUpdate(Context context, Class clazz) {
        // The explicit component means only this provider receives the broadcast, so each provider
        // needs its own send.
        Intent intent = new Intent(context, clazz);
        // Providers get this custom action, not the standard widget update action.
        intent.setAction(Defines.WIDGET_UPGRADED);
        context.sendBroadcast(intent);
    }
}
