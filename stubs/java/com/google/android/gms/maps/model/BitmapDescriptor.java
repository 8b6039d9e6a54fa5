/* Stand-in for Google Maps' BitmapDescriptor, for running this app without the map renderer:
 * names the drawable resource a marker would be drawn with. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
