/*
 * Shows the home screen, which switches between a list and a map of listings for one market and
 * adds Sort and Search buttons to the host's action bar. A HomeAdapter built in onCreateView feeds
 * both views: it is the list's adapter and the callbacks for loader 0, and a data-set observer
 * redraws the map markers whenever it changes. onResume adds the two child fragments, starts the
 * loader and hands the buttons to the host; onPause undoes each of these, so the two must stay
 * paired. Sort choices come from the options menu, a popup or a context menu, and change the
 * adapter's market, sort or category before restarting the loader; market and category picks
 * return through onActivityResult.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cytalio.activity.ChooseMarketActivity;
import com.cytalio.db.QbotData;
import com.cytalio.model.Category;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragment extends SherlockFragment {

	/**
	 * Request code for the category dialog; onActivityResult matches it because setTargetFragment
	 * passes it as the target request code.
	 */
	private static final int CHOOSE_CATEGORY = 100;
	/**
	 * Request code for ChooseMarketActivity, which is started with startActivityForResult.
	 */
	private static final int CHOOSE_MARKET = 200;

	/**
	 * Both child fragments are created anew in each onResume and removed in onPause, so before the
	 * first resume these are null and after a pause they refer to removed fragments.
	 */
	private SupportMapFragment mapFragment;
	private HomeListFragment listFragment;
	private HomeAdapter adapter;
	/**
	 * The attached activity, cast in onAttach; it owns the action bar views and shows dialogs for
	 * this fragment.
	 */
	private QbotFragmentHost fragmentHost;
	private Button sortButton;
	private ImageButton searchButton;

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics ga = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = ga.getDefaultTracker();
		// A screen view is reported on each start; when no default tracker is set up, the report
		// is skipped.
		if (tracker != null)
			tracker.sendView("Home Screen");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Maps must be initialised before CameraUpdateFactory or BitmapDescriptorFactory are
			// used; when Play services are missing, the error is only printed.
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the sort button gets this menu, and it is registered for context menus only on
		// devices without PopupMenu.
		if (v == sortButton) {
			getActivity().getMenuInflater().inflate(R.menu.home, menu);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	// called when using old functionality
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu picks go through the same handler as popup picks; ids it does not know fall
		// back to the framework.
		boolean result = menuItemClick(item);
		if (!result)
			result = super.onContextItemSelected(item);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new adapter is made with each view and uses the app-wide data instance; the observer
		// ties its changes to the map markers.
		adapter = new HomeAdapter(
				QbotData.instance(getActivity().getApplicationContext()),
				getActivity());
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		adapter.registerDataSetObserver(new MapDataSetObserver());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list and the map are stacked in the same container; the map starts hidden so the
		// list shows first.
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		listFragment = new HomeListFragment(adapter);
		mapFragment = new SupportMapFragment();
		transaction.add(R.id.home_root, listFragment);
		transaction.add(R.id.home_root, mapFragment);
		transaction.hide(mapFragment);
		transaction.commit();

		// The list fragment hears of load start and end from the adapter. Loader 0 then starts
		// with the adapter as its callbacks, so restartLoader and destroyLoader must use the same
		// id.
		adapter.registerLoadingListener(listFragment);
		getLoaderManager().initLoader(0, null, adapter);

		// commit only schedules the transaction, so the map fragment may have no map yet and
		// getMap can return null; in that case the camera is not moved here.
		GoogleMap map = mapFragment.getMap();
		if (map != null) {
			Market market = adapter.market();
			CameraUpdate newcamera = CameraUpdateFactory.newLatLngZoom(
					new LatLng(market.latitude(), market.longitude()), 10.0f);
			map.animateCamera(newcamera);
		}

		// Action items are 44dp high; at density 2.0 that is 88 px.
		float scale = getActivity().getResources()
				.getDisplayMetrics().density;
		int actionItemHeight = (int) (44 * scale);

		sortButton = new Button(getActivity());
		sortButton.setText("Sort");
		sortButton.setTextColor(Color.WHITE);
		sortButton.setBackgroundResource(0);
		sortButton.setId(R.id.actionbar_sort_action);

		// PopupMenu exists only from Honeycomb on; when the class cannot be loaded, the button
		// falls back to a context menu registered here.
		try {
			Class.forName("android.widget.PopupMenu");

		} catch (ClassNotFoundException e) {
			// device before honeycomb
			registerForContextMenu(sortButton);
		}

		sortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check if we are running on honey comb or newer
				try {
					// The same class check, made at click time, picks the popup or the context
					// menu.
					Class.forName("android.widget.PopupMenu");

					PopupMenu popup = new PopupMenu(getActivity(), sortButton);
					popup.setOnMenuItemClickListener(new SortMenuListener());

					popup.inflate(R.menu.home);
					popup.show();
				} catch (ClassNotFoundException e) {
					// we are on older versions
					getActivity().openContextMenu(v);
				}

			}
		});

		RelativeLayout.LayoutParams sortLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, actionItemHeight);
		sortLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sortLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		sortButton.setLayoutParams(sortLayoutParams);

		// search button
		searchButton = new ImageButton(getSherlockActivity());
		searchButton.setId(R.id.actionbar_search_action);
		searchButton.setImageResource(R.drawable.icon_search);
		searchButton.setBackgroundResource(0);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search box is in the list fragment's layout; it is found through this
				// fragment's view because the child fragments sit inside it.
				EditText searchbox = (EditText) getView().findViewById(
						R.id.home_searchbox);
				// Toggles the box. Hiding it also dismisses the keyboard; showing it clears old
				// text, focuses the box and asks for the keyboard.
				if (searchbox.getVisibility() == View.VISIBLE) {
					searchbox.setVisibility(View.GONE);

					InputMethodManager in = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);
				} else {
					searchbox.setText("");
					searchbox.setVisibility(View.VISIBLE);
					searchbox.requestFocus();

					InputMethodManager in = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.showSoftInput(searchbox, InputMethodManager.SHOW_IMPLICIT);
				}

			}
		});

		RelativeLayout.LayoutParams searchLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, actionItemHeight);
		searchLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Places search to the right of the host's scanner view with a 15dp gap; at density 1.5
		// that is 22.5, truncated to 22 px.
		searchLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.actionbar_scanner);
		int left_margin = (int) (15 * scale); // convert 15dp to px
		searchLayoutParams.setMargins(left_margin, 0, 0, 0);
		searchButton.setLayoutParams(searchLayoutParams);

		List<View> lst = new ArrayList<View>();
		lst.add(sortButton);
		lst.add(searchButton);

		// The host adds these views. onPause removes the same two, and new buttons are built on
		// each resume.
		fragmentHost.showActionViews(lst);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops loader 0 and removes the child fragments and buttons added in onResume, so the
		// next resume can add them again without doubling.
		getLoaderManager().destroyLoader(0);

		FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		trans.remove(listFragment);
		trans.remove(mapFragment);
		trans.commit();

		adapter.unregisterLoadingListener(listFragment);

		fragmentHost.removeActionViews(Arrays.asList(new View[] { sortButton,
				searchButton }));

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host interface is required; any other activity fails at attach with a message
			// naming it.
			fragmentHost = (QbotFragmentHost) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement QbotFragmentHost");
		}
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Has the same branches as menuItemClick, which takes the platform MenuItem type; this one
		// takes the ActionBarSherlock type, so a change must be made in both.
		if (item.getItemId() == R.id.action_sort_nearby) {
			adapter.setListingSort(ListingSort.Nearby);

			// figure out the nearest city, and find listings from that city
			QbotData data = QbotData.instance(getActivity());
			List<Market> markets = data.markets();
			Location location = data.location();

			// As in menuItemClick, nothing more happens before a location is stored.
			if (location == null)
				return false;

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			// Linear search for the market nearest the stored location; distanceBetween writes
			// metres into results[0]. With markets 5 km and 3 km away, the second wins. On a tie
			// the first stays, and with no markets nearestMarket stays null and is still passed
			// on.
			double closestDistanceYet = Double.MAX_VALUE;
			Market nearestMarket = null;

			for (Market market : markets) {
				float[] results = new float[3];
				Location.distanceBetween(latitude, longitude,
						market.latitude(), market.longitude(), results);
				if (results[0] < closestDistanceYet) {
					closestDistanceYet = results[0];
					nearestMarket = market;
				}
			}

			// now grab listings in this area
			adapter.setMarket(nearestMarket);
			// The pick is stored in the shared data as well as in the adapter, and then the loader
			// restarts to fetch listings for it.
			QbotData.instance(getActivity()).setSelectedMarket(nearestMarket);

			getLoaderManager().restartLoader(0, null, adapter);

			return true;
		} else if (item.getItemId() == R.id.action_sort_choose_city) {
			// The sort is set before a city is chosen; the market itself arrives later in
			// onActivityResult.
			adapter.setListingSort(ListingSort.Alphabetical);
			Intent marketIntent = new Intent(getActivity(),
					ChooseMarketActivity.class);
			startActivityForResult(marketIntent, CHOOSE_MARKET);
			return true;
		} else if (item.getItemId() == R.id.action_view_list) {
			// Switching views only toggles visibility; both fragments stay added.
			FragmentTransaction trans = getChildFragmentManager()
					.beginTransaction();
			trans.hide(mapFragment);
			trans.show(listFragment);
			trans.commit();
			return true;
		} else if (item.getItemId() == R.id.action_view_map) {
			FragmentTransaction trans = getChildFragmentManager()
					.beginTransaction();
			trans.show(mapFragment);
			trans.hide(listFragment);
			trans.commit();

			// Centres the camera on the adapter's current market at zoom 10. The map can be null
			// here, as in onResume, in which case the camera is left where it is.
			GoogleMap map = mapFragment.getMap();
			Market market = adapter.market();
			CameraUpdate newcamera = CameraUpdateFactory.newLatLngZoom(
					new LatLng(market.latitude(), market.longitude()), 10.0f);
			if (map != null)
				map.animateCamera(newcamera);

			return true;
		} else if (item.getItemId() == R.id.action_category) {
			// The categories offered are those of the adapter's current market; the dialog reports
			// back to this fragment under CHOOSE_CATEGORY.
			Market market = adapter.market();

			QbotData data = QbotData.instance(getActivity());
			List<Category> categories = data.categoriesForMarket(market);

			ChooseCategoryFragment dialog = new ChooseCategoryFragment(
					categories);
			dialog.setTargetFragment(this, CHOOSE_CATEGORY);
			fragmentHost.showDialog(dialog);

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, which leaves the adapter unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CHOOSE_CATEGORY) {
				// The chosen category replaces the adapter's, and the listings reload.
				Category category = (Category) data.getSerializableExtra(ChooseCategoryFragment.EXTRA_CATEGORY);
				adapter.setCategory(category);
				getLoaderManager().restartLoader(0, null, adapter);
			} else if (requestCode == CHOOSE_MARKET) {
				// The market returns as a serializable extra under this key and is saved as the
				// selected market before the reload.
				Market market = (Market) data
						.getSerializableExtra("com.cytalio.market");
				adapter.setMarket(market);
				QbotData.instance(getActivity()).setSelectedMarket(market);
				getLoaderManager().restartLoader(0, null, adapter);
			}
		}
	}

	/**
	 * Event handler for the different menu options available in our context
	 * menu (compat mode) or popup menu (honeycomb and above)
	 * 
	 * @param item
	 *            the menu item that was clicked
	 * @return true if we handled the menu click, otherwise false
	 */
	private boolean menuItemClick(MenuItem item) {
		// Returns false for unknown ids so onContextItemSelected can hand them to super. It also
		// returns false when no location is stored, after the sort has already been set to Nearby.
		if (item.getItemId() == R.id.action_sort_nearby) {
			adapter.setListingSort(ListingSort.Nearby);

			// figure out the nearest city, and find listings from that city
			QbotData data = QbotData.instance(getActivity());
			List<Market> markets = data.markets();
			Location location = data.location();

			if (location == null)
				return false;

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			double closestDistanceYet = Double.MAX_VALUE;
			Market nearestMarket = null;

			for (Market market : markets) {
				float[] results = new float[3];
				Location.distanceBetween(latitude, longitude,
						market.latitude(), market.longitude(), results);
				if (results[0] < closestDistanceYet) {
					closestDistanceYet = results[0];
					nearestMarket = market;
				}
			}

			// now grab listings in this area
			adapter.setMarket(nearestMarket);
			QbotData.instance(getActivity()).setSelectedMarket(nearestMarket);

			getLoaderManager().restartLoader(0, null, adapter);

			return true;
		} else if (item.getItemId() == R.id.action_sort_choose_city) {
			adapter.setListingSort(ListingSort.Alphabetical);
			Intent marketIntent = new Intent(getActivity(),
					ChooseMarketActivity.class);
			startActivityForResult(marketIntent, CHOOSE_MARKET);
			return true;
		} else if (item.getItemId() == R.id.action_view_list) {
			FragmentTransaction trans = getChildFragmentManager()
					.beginTransaction();
			trans.hide(mapFragment);
			trans.show(listFragment);
			trans.commit();
			return true;
		} else if (item.getItemId() == R.id.action_view_map) {
			FragmentTransaction trans = getChildFragmentManager()
					.beginTransaction();
			trans.show(mapFragment);
			trans.hide(listFragment);
			trans.commit();

			GoogleMap map = mapFragment.getMap();
			Market market = adapter.market();
			CameraUpdate newcamera = CameraUpdateFactory.newLatLngZoom(
					new LatLng(market.latitude(), market.longitude()), 10.0f);
			if (map != null)
				map.animateCamera(newcamera);

			return true;
		} else if (item.getItemId() == R.id.action_category) {
			Market market = adapter.market();

			QbotData data = QbotData.instance(getActivity());
			List<Category> categories = data.categoriesForMarket(market);

			ChooseCategoryFragment dialog = new ChooseCategoryFragment(
					categories);
			dialog.setTargetFragment(this, CHOOSE_CATEGORY);
			fragmentHost.showDialog(dialog);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Redraws every listing as a pin whenever the adapter reports a change; changes that arrive
	 * before the map exists are skipped and not replayed.
	 */
	private class MapDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			if (mapFragment == null)
				return;

			if (mapFragment.getMap() == null)
				return;

			GoogleMap map = mapFragment.getMap();
			// Clearing first keeps old pins from piling up, since each change re-adds one marker
			// per item, titled with the listing name.
			map.clear();

			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				Listing listing = (Listing) adapter.getItem(i);
				map.addMarker(new MarkerOptions()
						.position(new LatLng(listing.latitude(), listing
								.longitude()))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.q_pin))
						.title(listing.name()));
			}
		}
	}

	/**
	 * Routes popup menu picks to the shared handler.
	 */
	private class SortMenuListener implements PopupMenu.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return menuItemClick(item);
		}

	}
}
