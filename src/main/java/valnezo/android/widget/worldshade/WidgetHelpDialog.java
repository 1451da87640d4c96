/*
 * Shows the help layout as a cancellable dialog opened from the widget configuration screen's
 * menu.
 */
package valnezo.android.widget.worldshade;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

/**
 * Displays help from the widget configuration screen.
 */
class WidgetHelpDialog extends Dialog {

    public WidgetHelpDialog(Context context) {
        super(context);
        setContentView(R.layout.widget_help_activity);
        setTitle("Worldshade");
        setCancelable(true);

        Button closeButton = findViewById(R.id.button_widget_help_close);
        // The close button only dismisses; nothing is returned to the caller.
        closeButton.setOnClickListener(view -> dismiss());
    }
}
