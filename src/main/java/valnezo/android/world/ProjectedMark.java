package valnezo.android.world;

/**
 * A visible mark's box in globe-box pixels (origin at the globe box's top-left, y down).
 * Shade shifts the fields in place by the offsets.
 */
class ProjectedMark {

	float left;

	float top;

	float right;

	float bottom;

	final int color;

	ProjectedMark(float left, float top, float right, float bottom, int color) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.color = color;
	}
}
