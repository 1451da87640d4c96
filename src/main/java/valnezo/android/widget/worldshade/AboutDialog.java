/*
 * Builds a cancelable dialog from the about layout, titles it with the help title formatted with
 * the build's version name, and makes the privacy link text follow its links when tapped.
 */
package valnezo.android.widget.worldshade;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

class AboutDialog extends Dialog {
    public AboutDialog ( Context context) {
        super( context);
        setContentView( R.layout.about_activity);
        setTitle( context.getString( R.string.help_title, BuildConfig.VERSION_NAME));
        setCancelable( true);
        TextView privacyLink = findViewById(R.id.privacy_link);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
