/*
 * Shows the home listings as a list, with a search box and a loading indicator; its adapter is
 * handed in through the constructor. The adapter reports offer taps and load progress to this
 * fragment, and list taps and offer taps are passed on to the host activity. The loading flag is
 * kept apart from the view, so a load that starts before onCreateView is still shown once the view
 * exists.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.cytalio.model.Listing;
import com.quatetec.R;

public class HomeListFragment extends SherlockListFragment implements
		IrresistibleOfferClickListener, LoadingListener {
	private QbotFragmentHost fragmentHost;
	private View loadingView;
	private boolean loading;

	/**
	 * Registers itself with the adapter for offer clicks; this is the same adapter the parent
	 * fragment loads into.
	 */
	public HomeListFragment(HomeAdapter adapter) {
		setListAdapter(adapter);
		this.loading = false;
		adapter.setIrresistibleOfferClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_home_list, container, false);

		loadingView = view.findViewById(R.id.loading);
		// Applies any loading state set before the view was built.
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);

		EditText search = (EditText) view.findViewById(R.id.home_searchbox);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action filters. The query goes to the adapter's
				// filter, and then the keyboard and the box are hidden. Other actions return false
				// so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					HomeAdapter adapter = (HomeAdapter) getListAdapter();
					adapter.getFilter().filter(v.getText());

					InputMethodManager in = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// now hide search bar
					v.setVisibility(View.GONE);

					return true;
				} else {
					return false;
				}
			}
		});

		return view;
	}

	@Override
	public void loadingStarted() {
		this.loading = true;
		// The view may not exist yet; until onCreateView runs, the flag alone records the state.
		if (loadingView != null)
			loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void loadingComplete() {
		this.loading = false;
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onOfferClick(Listing listing) {
		fragmentHost.showListingRewards(listing);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host interface is required, since list and offer taps are forwarded to it.
			fragmentHost = (QbotFragmentHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement QbotFragmentHost");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Listing listing = (Listing) getListAdapter().getItem(position);
		fragmentHost.showListing(listing);
	}
}
