/* Stand-in for Google Maps' MapsInitializer, for running this app without the map renderer:
 * the stand-in maps draw nothing, so there is nothing to set up. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
