/* Stand-in for Google Maps' BitmapDescriptorFactory, for running this app without the map
 * renderer: makes a BitmapDescriptor that keeps the drawable resource id. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
