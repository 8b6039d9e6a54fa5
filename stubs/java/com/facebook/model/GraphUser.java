/* Stand-in for the Facebook SDK's GraphUser, for running this app without Facebook: the profile
 * of the signed-in account. */
package com.facebook.model;

public interface GraphUser {

	String getFirstName();

	String getLastName();

	/** The birthday as MM/dd/yyyy, or null if the account has none. */
	String getBirthday();

	/** A profile field by its name, such as "email" or "gender"; null if the account has none. */
	Object getProperty(String name);
}
