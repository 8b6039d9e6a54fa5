/*
 * Contract that a hosting activity must implement; fragments cast their activity to it in onAttach
 * and use it to switch fragments, add or remove action views, and reach the shared MessageInbox.
 */
package com.cytalio.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cytalio.db.MessageInbox;
import com.cytalio.model.Listing;

import java.util.List;

public interface QbotFragmentHost {

	void showFragment(Fragment fragment, boolean addToBackStack, boolean animated);
	
	void showDialog(DialogFragment fragment);
	
	void showActionViews(List<View> actionViews);
	
	void removeActionViews(List<View> actionViews);
	
	void showLove();
	
	void showSavings();
	
	void showLoyalty();
	
	void showHowItWorks();
	
	void showPrivacyPolicy();
	
	void showHome();
	
	void showProfile();
	
	void showListing(Listing listing);
	
	void showListingRewards(Listing listing);
	
	MessageInbox inbox();
}
