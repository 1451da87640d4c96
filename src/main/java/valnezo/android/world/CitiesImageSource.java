package valnezo.android.world;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * City lights: assets cities600lat<lat>lon<lon>.png, bright shapes on black.
 */
class CitiesImageSource extends StandardImageSource {

	CitiesImageSource(AssetManager assets) {
		super(assets, "cities", "png");
	}

	/**
	 * The lights for the view position, each pixel weighted by the shade's darkness there:
	 * dayIntensity where the shade is clear, nightIntensity where its alpha is 255, linear in
	 * between. Intensities are slider steps 0..10. The light keeps its colour at full brightness;
	 * its alpha carries brightness times weight, so black and intensity 0 draw nothing.
	 */
	Bitmap getBitmap(Position viewPosition, Bitmap shade, int dayIntensity, int nightIntensity)
			throws IOException {
		Bitmap lights = getBitmap(viewPosition);
		int width = Math.min(lights.getWidth(), shade.getWidth());
		int height = Math.min(lights.getHeight(), shade.getHeight());
		int[] light = new int[width * height];
		int[] dark = new int[width * height];
		lights.getPixels(light, 0, width, 0, 0, width, height);
		shade.getPixels(dark, 0, width, 0, 0, width, height);
		for (int i = 0; i < light.length; i++) {
			int red = (light[i] >> 16) & 0xff;
			int green = (light[i] >> 8) & 0xff;
			int blue = light[i] & 0xff;
			int brightness = Math.max(red, Math.max(green, blue));
			if (brightness == 0) {
				light[i] = 0;
				continue;
			}
			float weight = (dayIntensity + (nightIntensity - dayIntensity) * (dark[i] >>> 24) / 255f) / 10f;
			int alpha = Math.round(brightness * Math.max(0f, Math.min(1f, weight)));
			red = red * 255 / brightness;
			green = green * 255 / brightness;
			blue = blue * 255 / brightness;
			light[i] = alpha << 24 | red << 16 | green << 8 | blue;
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(light, 0, width, 0, 0, width, height);
		return result;
	}
}
