/*
 * Builds the widget image: a saturation-filtered map for the view position, the day/night shade,
 * city lights, optional latitude circles and marks, then an alpha mask. setImageSource does all of
 * this from scratch, and each setter that changes a visible setting calls it again. init must run
 * first to create the Shade that the other methods use.
 */
package valnezo.android.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WorldShade {
	
	private final Context context;
	
	private static final String LOG_TAG="WorldshadeApp";

	private Shade shade;
	
	private Position viewPosition;

	private final int transparency;

	private final int twilightTransparency;

	private Bitmap bitmap;
	
	/**
	 * Set by the constructor and cleared after the first render that gets past loading the map, so
	 * that mark is added only once.
	 */
	private Position markPosition;
	
	private float saturation;

	private int mCityDayIntensity;

	private int mCityNightIntensity;
	
	private boolean drawEquator;
	private boolean drawTropics;
	private boolean drawPolarCircles;
	private boolean drawMarkLatitude;
	
	/**
	 * Added to the shade on every render once set; setFixMark itself does not re-render.
	 */
	private Mark fixMark;

	public WorldShade(Context context, Position position, int transparency, int twilightTransparency,
			Position markPosition, float saturation) {
		this.context = context;
		this.viewPosition = position;
		this.transparency = transparency;
		this.twilightTransparency = twilightTransparency;
		this.markPosition = markPosition;
		this.saturation = saturation;
	}

	public void init() {
		setImageSource();
	}
	
	private void setImageSource() {
		
		Log.v("WorldShadeWidget2", "WorldShade.setImageSource >>>");
		ImageSource source = new JpegImageSource(context.getResources().getAssets());
		
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 gives grey and 1 leaves the map colors unchanged.
		colorMatrix.setSaturation(saturation);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		Paint paint = new Paint();
		paint.setColorFilter(filter);
		Canvas canvas;
		try {
			bitmap = Bitmap.createBitmap(source.getDimension(), source.getDimension(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawBitmap(source.getBitmap(viewPosition), 0, 0, paint);
		} catch (IOException e) {
			// Returns before the shade is built, leaving bitmap as the new, undrawn image.
			Log.i("","Failed to get png map for position " + viewPosition);
			return;
		}
		// The first render creates the Shade with the current time; later renders keep it and only
		// update its placement and size.
		if (shade == null) {
			shade = new Shade(new Date(), this.transparency, this.twilightTransparency, source.getDimension(),
					source.getGlobeWidth(), source.getGlobeHeight(), source.getXOffset(), source.getYOffset(), LOG_TAG);
		} else {
			shade.setOffset(source.getXOffset(), source.getYOffset());
			shade.setHeight(source.getGlobeHeight());
			shade.setWidth(source.getGlobeWidth());
		}
		shade.setViewPosition(viewPosition);
		
		if (markPosition != null) {
			// Scales a size of 5 at 320 pixels and rounds: at 600 pixels, 9.375 + 0.5 truncates to
			// 9.
			int markSize = (int) ((source.getDimension() * 5.0) / 320 + 0.5);
			shade.addMark(markSize, markPosition, Color.RED);
			markPosition = null;
		}
		
		if (fixMark != null) {
			shade.addMark(fixMark);
		}
		
		// The shade goes over the map, and city lights, built from the shade bitmap and both
		// intensities, go over that.
		Bitmap shadeBitmap = shade.getBitmap();
		canvas.drawBitmap(shadeBitmap, 0, 0, null);
		CitiesImageSource cLights = new CitiesImageSource(context.getResources().getAssets());

		try {
			canvas.drawBitmap(cLights.getBitmap(viewPosition, shadeBitmap, mCityDayIntensity, mCityNightIntensity), 0, 0, null);
		} catch (IOException e) {
			Log.e("", "Failed to get jpg cities for position " + viewPosition, e);
		}
		
		if (drawEquator) {
			shade.drawLatitude(bitmap, 0f);
		}
		
		// 23.44227 is the tilt of the earth's axis; the polar circles at 66.55773 are 90 degrees
		// minus it.
		if (drawTropics) {
			shade.drawLatitude(bitmap, 23.44227f);
			shade.drawLatitude(bitmap, -23.44227f);
		}
		
		if (drawPolarCircles) {
			shade.drawLatitude(bitmap, 66.55773f);
			shade.drawLatitude(bitmap, -66.55773f);
		}
		
		if (drawMarkLatitude) {
			shade.drawLatitudeAtMark(bitmap, 0);
		}

		shade.drawMarks(bitmap);
		if (markPosition != null) {
			shade.drawLatitude(bitmap, (float) markPosition.latitude);
			markPosition = null;
		}

		applyAlphaFilter();
	}

	/**
	 * ANDs every pixel with the same pixel of map600.png: where the mask is opaque white the pixel
	 * stays, and where it is fully transparent the pixel becomes 0. The mask must be at least as
	 * large as bitmap. If the asset cannot be opened, the error is logged and the image stays
	 * unmasked.
	 */
	private void applyAlphaFilter() {
		int dimension = bitmap.getWidth();
		try (InputStream in = context.getAssets().open("map600.png")) {
			Bitmap map = BitmapFactory.decodeStream(in);
			int[] maskPixels = new int[dimension * dimension];
			map.getPixels(maskPixels, 0, dimension, 0, 0, dimension, dimension);
			int[] pixels = new int[dimension * dimension];
			bitmap.getPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
			for (int i=0; i<dimension * dimension; i++) {
				pixels[i] &= maskPixels[i];
			}
			bitmap.setPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
		} catch (IOException e) {
			Log.e("WorldShadeWidget2", e.toString(), e);
		}		
	}

	public void setDefaultViewPosition(Position position) {
		this.viewPosition = position;
		setImageSource();
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param x horizontal position as a fraction of the image (0 to 1)
	 * @param y vertical position as a fraction of the image (0 to 1)
	 */
	public Position setMarkAtPixels(float x, float y) {
		// Re-renders only when the shade returned a position for the point.
		Position position = shade.setMarkAtPixels(x, y);
		if (position != null) {
			setImageSource();
		}
		return position;
	}

	public void setMarkAtPosition(Position markPosition) {
		// Uses a fixed size of 8, unlike the size that setImageSource scales from the image.
		shade.addMark(8, markPosition, Color.RED);
		setImageSource();
	}

	public void clearMarks() {
		shade.clearMarks();
	}

	/**
	 * Same effect as setDate: moves the shade to the given time and re-renders.
	 */
	public void update(Date now) {
		shade.setDate(now);
		setImageSource();
	}

	public void setDate(Date date) {
		shade.setDate(date);
		setImageSource();		
	}

	public void setShadeTransparency(int transparency) {
		shade.setTransparency(transparency);
		setImageSource();
	}
	
	public void setTwilightTransparency(int twilightTransparency) {
		shade.setTwilightTransparency(twilightTransparency);
		setImageSource();
	}

	public void setColorSaturation(float saturation) {
		this.saturation = saturation;
		setImageSource();
	}

	public void setCityDayIntensity(int intensity) {
		mCityDayIntensity = intensity;
		setImageSource();
	}
	
	public void setCityNightIntensity(int intensity) {
		mCityNightIntensity = intensity;
		setImageSource();
	}

	public void setDrawEquator(boolean drawEquator) {
		this.drawEquator = drawEquator;
		setImageSource();
	}

	public void setDrawTropics(boolean drawTropics) {
		this.drawTropics = drawTropics;
		setImageSource();
	}

	public void setDrawPolarCircles(boolean drawPolarCircles) {
		this.drawPolarCircles = drawPolarCircles;
		setImageSource();
	}

	public void setDrawMarkLatitude(boolean drawMarkLatitude) {
		this.drawMarkLatitude= drawMarkLatitude;
		setImageSource();
	}

	public void setFixMark(int markSize, Position markPosition, int colorValue) {
		// Takes effect at the next render, not immediately.
		fixMark = new Mark(markSize, markPosition, colorValue);
	}

}
