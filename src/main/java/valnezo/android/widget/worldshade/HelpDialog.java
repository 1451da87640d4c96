/*
 * Shows a cancelable help dialog, titled with the version name, that closes when its close button
 * is pressed.
 */
package valnezo.android.widget.worldshade;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

class HelpDialog extends Dialog {
    public HelpDialog ( Context context ) {
        super( context);
        setContentView( R.layout.help_activity);
        setTitle( context.getString( R.string.help_title, BuildConfig.VERSION_NAME));
        setCancelable( true);
        // The layout must contain button_help_close, otherwise findViewById returns null and
        // setting the listener throws.
        Button button = this.findViewById( R.id.button_help_close);
        button.setOnClickListener( view->{
            dismiss();
        });
    }
}
