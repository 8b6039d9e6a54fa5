/* Stand-in for the Facebook SDK's Response, for running this app without Facebook: handed to
 * request callbacks; it carries nothing. */
package com.facebook;

public class Response {

	Response() {
	}
}
