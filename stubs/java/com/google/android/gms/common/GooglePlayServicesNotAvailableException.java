/* Stand-in for Google Play services' GooglePlayServicesNotAvailableException, for running this app
 * without Google Play services: the checked exception MapsInitializer.initialize declares. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
