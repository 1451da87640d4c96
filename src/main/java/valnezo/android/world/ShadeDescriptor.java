/*
 * Holds one frame's shade geometry: a rotation angle beta, a day flag, and up to four elliptical
 * shadows added in order. Shade reads them by index and needs all four.
 */
package valnezo.android.world;

class ShadeDescriptor {
	
	 final float beta;
	 final boolean isDay;
	 SubShadow[] shadows;
	 int shadowCount;
	 
	 ShadeDescriptor(float beta, boolean isDay) {
		 this.beta = beta; 
		 this.isDay = isDay;
		 shadows = new SubShadow[4];
		 shadowCount = 0;
	 }
	 
	 /**
	  * Each call fills the next slot; a fifth call runs past the four-element array and throws.
	  */
	 public void addShadow(float majorRadius, float minorRadius, float displace) {
		shadows[shadowCount] = new SubShadow(majorRadius, minorRadius, displace);
		shadowCount++;
	}
	 
	 public int getShadowCount() {
		 return shadowCount;
	 }
	 
	public SubShadow getShadow(int index) {
		 return shadows[index];
	}
	
	@Override
	public String toString() {
		return String.format("ShadeDescriptor: beta=%f isDay=%b", beta, isDay);
	}
	
	class SubShadow {
		 final float majorRadius;
		 final float minorRadius;
		 final float displace;
		 SubShadow(float majorRadius, float minorRadius, float displace) {
			 this.majorRadius = majorRadius;
			 this.minorRadius = minorRadius;
			 this.displace = displace;
		 }
		
		 float getXOffset() {
			 return (majorRadius - minorRadius);
		 }
		 
		 /**
		  * Example: majorRadius 100, minorRadius 60 and displace 32 give 32 * 10000 / 6400 = 50.
		  */
		 float getCrossing() {
			// Note: assumes majorRadius differs from minorRadius, otherwise the denominator is zero.
			 return (float) (displace * Math.pow(majorRadius, 2) / (Math.pow(majorRadius, 2) - Math.pow(minorRadius, 2)));
		 }
	}
}
