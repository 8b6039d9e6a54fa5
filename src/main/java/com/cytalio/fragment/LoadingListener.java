package com.cytalio.fragment;

/**
 * This is meant to indicate from the fragment to the container that the
 * progress spinner or other indicator should be turned on or off.
 * 
 */
public interface LoadingListener {
	/**
	 * Called when work begins, so the container turns its indicator on.
	 */
	void loadingStarted();

	void loadingComplete();
}
