package valnezo.android.world;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * A square image of the globe seen from a view position, with the globe's box inside it.
 */
interface ImageSource {

	Bitmap getBitmap(Position viewPosition) throws IOException;

	int getDimension();

	int getGlobeWidth();

	int getGlobeHeight();

	int getXOffset();

	int getYOffset();
}
