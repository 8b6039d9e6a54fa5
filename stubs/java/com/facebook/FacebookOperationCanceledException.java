/* Stand-in for the Facebook SDK's FacebookOperationCanceledException, for running this app without
 * Facebook: reported when the user cancels a dialog. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
