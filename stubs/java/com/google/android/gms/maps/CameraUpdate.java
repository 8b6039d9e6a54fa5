/* Stand-in for Google Maps' CameraUpdate, for running this app without the map renderer:
 * the target position and zoom a camera move goes to. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
