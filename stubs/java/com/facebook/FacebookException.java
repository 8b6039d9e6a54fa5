/* Stand-in for the Facebook SDK's FacebookException, for running this app without Facebook:
 * the unchecked error the sign-in and dialog stand-ins report. */
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
