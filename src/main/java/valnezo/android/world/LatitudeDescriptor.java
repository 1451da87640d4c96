package valnezo.android.world;

/**
 * A projected latitude circle as Canvas.drawArc takes it: an ellipse centred displace pixels
 * below the globe box's top, and its visible arc in degrees. majorRadius 0 means nothing shows.
 */
class LatitudeDescriptor {

	final float majorRadius;

	final float minorRadius;

	final float displace;

	final float startAngle;

	final float sweepAngle;

	LatitudeDescriptor(float majorRadius, float minorRadius, float displace, float startAngle,
			float sweepAngle) {
		this.majorRadius = majorRadius;
		this.minorRadius = minorRadius;
		this.displace = displace;
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}
}
