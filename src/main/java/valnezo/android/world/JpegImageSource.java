package valnezo.android.world;

import android.content.res.AssetManager;

/**
 * The globe maps: assets map600lat<lat>lon<lon>.jpg.
 */
class JpegImageSource extends StandardImageSource {

	JpegImageSource(AssetManager assets) {
		super(assets, "map", "jpg");
	}
}
