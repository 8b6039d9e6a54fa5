/*
 * Shows a dialog listing "All" followed by the category names, and returns the choice to the
 * target fragment through its onActivityResult. The constructor sorts the categories and stores
 * them in the arguments, onCreate reads them back, and the dialog rows are built so that row n+1
 * holds category n.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.model.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseCategoryFragment extends SherlockDialogFragment {
	public static final String EXTRA_CATEGORY = "com.cytalio.category";
	
	private List<Category> categories;
	
	public ChooseCategoryFragment() {
	}
	
	public ChooseCategoryFragment(List<Category> categories) {
		// Sorts the caller's list in place by Category's natural order. sendResult maps dialog
		// rows back through this same sorted list, which the arguments keep, so the system can
		// rebuild the fragment with it.
		Collections.sort(categories);
		Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.categories", new ArrayList<Category>(categories));
		setArguments(arguments);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		categories = (List<Category>) getArguments().getSerializable("com.cytalio.categories");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Choose Category Screen");
	}
	
	@Override  
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		// One extra slot holds "All" at row 0; for categories [Bakery, Deli] the rows are All,
		// Bakery, Deli.
		String categoryNames[] = new String[categories.size() + 1];
		categoryNames[0] = "All";
		
		for (int i = 0; i < categories.size(); ++i) {
			categoryNames[i + 1] = categories.get(i).name();
		}
		
		return new AlertDialog.Builder(getActivity())
		.setTitle("Choose Category")
		.setItems(categoryNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {  
				sendResult(Activity.RESULT_OK, which);
			}
		})
		.create();
	}
	
	// Index 0 is "All", which is reported as a null category
	private void sendResult(int resultCode, int which) {
		// With no target fragment the choice is dropped. In the example above, row 2 becomes
		// categories.get(1), Deli.
		if (getTargetFragment() != null) {
			Category category = null;
			if (which > 0) {
				category = categories.get(which - 1);
			}
			
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CATEGORY, category);
			// The result goes straight to the target with the request code it was registered
			// under, so the caller must call setTargetFragment before showing the dialog.
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
		}
	}
}
