/*
 * Renders the day/night shadow for a globe into a square ARGB bitmap, and draws marks and latitude
 * arcs onto a caller's bitmap. InternalShade supplies the geometry. getBitmap rotates the canvas
 * by the descriptor's angle, paints bands and ellipses in palette colors, then moves each pixel's
 * red byte into its alpha. The offsets and globe width place every shape on the source image.
 */
package valnezo.android.world;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;

class Shade {
	
	/**
	 * Five opaque colors whose red byte holds a shade strength: index 0 is zero, 1 is
	 * twilightTransparency, 4 is transparency, and 2 and 3 lie between them.
	 */
	private final int[] palette;
	
	private final InternalShade internalShade;

	/**
	 * Side of the square output bitmap in pixels; width and height are the globe's size inside it.
	 */
	private final int dimension;

	private final Bitmap bitmap;
	
	private int width;
	
	private int height;

	private int xOffset;

	private int yOffset;

	private int transparency;

	private int twilightTransparency;

	public Shade(Date date, int transparency, int twilightTransparency, int dimension, int width, int height, 
			int xOffset, int yOffset, String tag) {
		Log.v(tag, "Creating Shade. dimension=" + dimension 
				+ " width=" + width + " height=" + height
				+ " transparency=" + transparency);
		internalShade = new InternalShade(date, width, height);
		this.dimension = dimension;
		this.width = width;
		this.height = height;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.transparency = transparency;
		this.twilightTransparency = twilightTransparency;
		bitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
		palette = new int[5];
		setPalette();
	}

	public Bitmap getBitmap() {
		ShadeDescriptor shadeDescriptor = internalShade.projectShade();

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		
		// Palette index 0 has a zero red byte, so after substituteColors everything this covers
		// becomes fully transparent.
		paint.setColor(palette[0]);
		canvas.drawRect(0, 0, dimension, dimension, paint);
		
		paint.setColor(palette[4]);
		// Fills the globe disc with palette[4]; the steps below paint over parts of it.
		canvas.drawCircle(dimension / 2f, dimension / 2f, width / 2f, paint);

		// draw black rect up to end of (inner) shadow
		canvas.save();
		
		// Turns beta from radians into degrees and negates it, so beta 0.5 gives about -28.66
		// degrees; the rotation applies to every draw until restore.
		float alpha = shadeDescriptor.beta * -180 / 3.14f;
		canvas.rotate(alpha, dimension / 2f, dimension / 2f);
		
		// Requires the descriptor to hold at least four shadows; the crossing of index 3 sets
		// where the transparent band ends.
		ShadeDescriptor.SubShadow innermostShadow = shadeDescriptor.getShadow(3);
		paint.setColor(palette[0]);
		canvas.drawRect(new RectF(0, 0, dimension, dimension / 2f
				+ innermostShadow.getCrossing()), paint);

		if (shadeDescriptor.isDay) {
			drawDay(canvas, shadeDescriptor);
		} else {
			drawNight(canvas, shadeDescriptor);
		}

		
		// Works on raw pixels, so the canvas rotation still in effect does not change it.
		substituteColors(bitmap);

		
		canvas.restore();
		return bitmap;
	}

	/**
	 * Shifts every pixel left by one byte: red becomes alpha, green becomes red, blue becomes
	 * green and blue becomes zero. A palette color 0xff000000 | (150 << 16) = 0xff960000 turns
	 * into 0x96000000, black with alpha 150.
	 */
	private void substituteColors(Bitmap bitmap) {
		int[] pixels = new int[dimension * dimension];
		bitmap.getPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
		for (int i=0; i<dimension*dimension; i++) {
			int value = pixels[i];
			pixels[i] <<= 8;
			if (value > 0) {
				Log.i("WorldShadeWidget2", String.format("oldValue=%d pixel=%d", value, pixels[i]));
			}
		}
		bitmap.setPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
	}

	/**
	 * Paints, for each shadow in order, the area below its crossing line with the next palette
	 * step, so later shadows overwrite earlier ones where they overlap; then draws each shadow's
	 * ellipse in the same order and colors.
	 */
	private void drawNight(Canvas canvas, ShadeDescriptor shadeDescriptor) {
		Paint paint = new Paint();
		
		for (int i=0; i<shadeDescriptor.shadowCount; i++) {

			ShadeDescriptor.SubShadow shadow = shadeDescriptor.getShadow(i);
			paint.setColor(palette[i+1]);
			canvas.drawRect(new RectF(0, dimension / 2f + shadow.getCrossing(), dimension, dimension), paint);
		}

		for (int i=0; i<shadeDescriptor.shadowCount; i++) {
			
			ShadeDescriptor.SubShadow shadow = shadeDescriptor.getShadow(i);
			// The box is 2*majorRadius wide and 2*minorRadius high, centred at x = xOffset +
			// width/2 and y = yOffset + width/2 + displace; width is used for both axes.
			RectF rect = new RectF(0, 0, shadow.majorRadius * 2, shadow.minorRadius * 2);
			rect.offset(xOffset + width / 2f - shadow.majorRadius,
					yOffset + width / 2f - shadow.minorRadius + shadow.displace);
			paint.setColor(palette[i+1]);
			canvas.drawOval(rect, paint);
		}
	}
	
	

	/**
	 * Same bands as drawNight, but the ellipses go from the last shadow back to the first, each
	 * one palette step lower, so the ellipse of shadow 0 ends on top in palette[0].
	 */
	private void drawDay(Canvas canvas, ShadeDescriptor shadeDescriptor) {
		Paint paint = new Paint();

		for (int i=0; i<shadeDescriptor.shadowCount; i++) {

			ShadeDescriptor.SubShadow shadow = shadeDescriptor.getShadow(i);
			paint.setColor(palette[i+1]);
			canvas.drawRect(new RectF(0, dimension / 2f + shadow.getCrossing(), dimension, dimension), paint);
		}
		for (int i = shadeDescriptor.shadowCount-1; i>=0; i--) {
			
			ShadeDescriptor.SubShadow shadow = shadeDescriptor.getShadow(i);
			RectF rect = new RectF(0, 0, shadow.majorRadius * 2, shadow.minorRadius * 2);
			rect.offset(xOffset + width / 2f - shadow.majorRadius,
					yOffset + width / 2f - shadow.minorRadius + shadow.displace);
			paint.setColor(palette[i]);
			canvas.drawOval(rect, paint);
		}
	}

	/**
	 * Adds the offsets to each projected mark's edges in place, then draws it unrotated as a
	 * filled oval in the mark's color.
	 */
	public void drawMarks(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		
		Iterator<ProjectedMark> iterator = internalShade.getProjectedMarks();

		while (iterator.hasNext()) {
			ProjectedMark mark = iterator.next();
			mark.bottom += yOffset;
			mark.top += yOffset;
			mark.left += xOffset;
			mark.right += xOffset;
			drawMark(mark, canvas);
		}
	}
	
	private void drawMark(ProjectedMark mark, Canvas canvas) {
		RectF rect = new RectF(mark.left, mark.top, mark.right, mark.bottom);
		Paint paint = new Paint();
		paint.setColor(mark.color);
		canvas.drawOval(rect, paint);
	}

	public void drawLatitude(Bitmap bitmap, float latitude) {
		
		LatitudeDescriptor descriptor =	internalShade.drawLatitude(latitude);
		
		// A zero majorRadius means there is nothing to draw.
		if (descriptor.majorRadius == 0) {
			return;
		}
		
		// The arc's box is centred horizontally on the globe and vertically at yOffset + displace;
		// only the part from startAngle through sweepAngle is stroked.
		float top = yOffset + descriptor.displace - descriptor.minorRadius;
		float bottom = yOffset + descriptor.displace + descriptor.minorRadius;
		float left = xOffset + width / 2f - descriptor.majorRadius;
		float right = xOffset + width / 2f + descriptor.majorRadius;
		RectF rect = new RectF(left, top, right, bottom);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1 / 2f);
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawArc(rect, descriptor.startAngle, descriptor.sweepAngle, false, paint);
	}

	public void drawLatitudeAtMark(Bitmap bitmap, int index) {
		
		float latitude = internalShade.getLatitudeAtMark(index);
		
		// Only values below 100 are drawn; anything from 100 up is skipped.
		if (latitude < 100f) {
			drawLatitude(bitmap, latitude);
		}
	}

	public void addMark(Mark mark) {
		Log.d("WorldShadeWidget2", "Shade: addMark (fix)" + mark);
		internalShade.addMark(mark);
	}
	
	public void addMark(int markSize, Position markPosition, int colorValue) {
		Mark mark = new Mark(markSize, markPosition, colorValue);
		Log.d("WorldShadeWidget2", "Shade: addMark " + mark);
		internalShade.addMark(mark);
	}

	public void clearMarks() {
		internalShade.clearMarks();
	}
	
	public void setDate(Date date) {
		internalShade.setDate(date);
	}

	public void setViewPosition(Position position) {
		internalShade.setViewPosition(position);
	}

	/**
	 * Maps fractions 0..1 to -1..1 around the centre, then scales by globe size over bitmap size:
	 * x = 0.75, width 592, dimension 600 gives 0.5 * 592 / 600 ≈ 0.493.
	 */
	public Position setMarkAtPixels(float x, float y) {
		x = 2*x - 1;
		y = 2*y - 1;
		x *= width;
		y *= height;
		x /= dimension;
		y /= dimension;
		return internalShade.setMarkAtPixels(x,y);
	}

	/**
	 * Only rebuilds the palette; the new value shows at the next getBitmap.
	 */
	void setTransparency(int transparency) {
		this.transparency = transparency;
		setPalette();
	}
	
	void setTwilightTransparency(int twilightTransparency) {
		this.twilightTransparency = twilightTransparency;
		setPalette();
	}
	
	/**
	 * Interpolates in thirds between the twilight and full strengths: twilight 60 and transparency
	 * 150 give red bytes 0, 60, 90, 120 and 150. Division binds before the shift, so each sum is
	 * divided by 3 first.
	 */
	private void setPalette() {
		palette[0] = 0;
		palette[1] = this.twilightTransparency << 16;
		palette[2] = (2 * this.twilightTransparency + this.transparency) / 3 << 16;
		palette[3] = (2 * this.transparency + this.twilightTransparency) / 3 << 16;
		palette[4] = this.transparency << 16;
		
		// set alpha
		for (int i=0; i<5; i++) {
			// Opaque colors let each drawing step fully replace what is below it; substituteColors
			// later drops this alpha byte.
			palette[i] |= 0xff000000;
		}
	}

	void setOffset(int xOffset, int yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	void setHeight(int height) {
		// Keeps the height used by setMarkAtPixels in step with InternalShade.
		this.height = height;
		internalShade.setHeight(height);
	}
	
	void setWidth(int width) {
		this.width = width;
		internalShade.setWidth(width);
	}
}
