/*
 * Supplies a pre-rendered 600-pixel square map from the app assets for a view position, picked by
 * rounding latitude and longitude to whole degrees. It reports a 592-pixel globe inset 4 pixels on
 * each side.
 */
package valnezo.android.world;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class StandardImageSource implements ImageSource {
	
	static final String LOG_TAG = "WorldShadeWidget2";

	static final int DIMENSION = 600;
	
	final AssetManager assetManager;

	private final String extension;

	private final String prefix;
	
	StandardImageSource(AssetManager assets, String prefix, String extension) {
		assetManager = assets;
		this.extension = extension;
		this.prefix = prefix;
	}

	@Override
	public Bitmap getBitmap(Position viewPosition)
			throws IOException {
		String mapFilename = getFileName(
				DIMENSION,
				Math.round(viewPosition.latitude),
				Math.round(viewPosition.longitude));
		Log.v(LOG_TAG, "Opening map file " + mapFilename);
		try (InputStream in = assetManager.open(mapFilename)) {
			// BitmapFactory returns null rather than throwing when the stream cannot be decoded.
			return BitmapFactory.decodeStream(in);
		}
	}
	
	/**
	 * Example: prefix "map", extension "png", latitude 47.6 and longitude -122.3 round to 48 and
	 * -122, giving map600lat48lon-122.png.
	 */
	String getFileName(int dimension, long latitude, long longitude) {
		return prefix + dimension + "lat" + latitude + "lon" + longitude + "." + extension;
	}

	@Override
	public int getDimension() {
		return DIMENSION;
	}

	@Override
	public int getGlobeHeight() {
		return DIMENSION - 8;
	}

	@Override
	public int getGlobeWidth() {
		return DIMENSION - 8;
	}

	@Override
	public int getXOffset() {
		return 4;
	}

	@Override
	public int getYOffset() {
		return 4;
	}

}
