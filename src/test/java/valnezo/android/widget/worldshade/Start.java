/*
 * Launches the app with the package's launcher intent, adds one globe widget and one time-bar
 * widget through the widget manager, and writes each result as a PNG. save() uses an ImageView's
 * own bitmap when it has one. Otherwise it draws the view into a new ARGB bitmap of the view's
 * laid-out size. The files go to target/screens, relative to the working directory. Existing files
 * with the same name are overwritten. The test asserts nothing; it fails only if launching,
 * drawing or writing throws.
 */
package valnezo.android.widget.worldshade;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and adds both widgets as a home screen does, saving what
 * each shows under target/screens/. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        SolarDataApp app = Robolectric.buildActivity(SolarDataApp.class, launch).setup().get();
        save(app.getWindow().getDecorView(), "app.png");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        save(widgets.getViewFor(widgets.createWidget(WorldAppWidgetProvider.class, R.layout.widget_w1)), "globe_widget.png");
        save(widgets.getViewFor(widgets.createWidget(TimeBarWidgetProvider.class, R.layout.widget_time_bar)), "time_bar_widget.png");
    }

    private static void save(View view, String name) throws IOException {
        Bitmap bitmap;
        if (view instanceof ImageView) {
            bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        } else {
            // createBitmap throws for a zero width or height, so the view must be laid out first.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the directory cannot be made, the stream open that
        // follows throws instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name).getAbsolutePath());
    }
}
