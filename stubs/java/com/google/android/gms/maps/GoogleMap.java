/* Stand-in for Google Maps' GoogleMap, for running this app without the map renderer: nothing is
 * drawn; the map keeps the markers added since the last clear() and the camera position last
 * animated to, and hands them out through plain getters. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng cameraTarget;
	private float cameraZoom;

	GoogleMap() {
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void clear() {
		markers.clear();
	}

	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	/** The markers added since the last clear(), in the order they were added. */
	public List<MarkerOptions> markers() {
		return Collections.unmodifiableList(new ArrayList<MarkerOptions>(markers));
	}

	/** The position last animated to, or null if the camera was never moved. */
	public LatLng cameraTarget() {
		return cameraTarget;
	}

	/** The zoom last animated to, 0 if the camera was never moved. */
	public float cameraZoom() {
		return cameraZoom;
	}
}
