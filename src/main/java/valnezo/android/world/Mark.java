package valnezo.android.world;

/**
 * A dot of size pixels at a place on the globe.
 */
class Mark {

	final int size;

	final Position position;

	final int color;

	Mark(int size, Position position, int color) {
		this.size = size;
		this.position = position;
		this.color = color;
	}

	@Override
	public String toString() {
		return String.format("Mark: size=%d position=%s color=%08x", size, position, color);
	}
}
