/*
 * Lists the member listings of one loyalty group as punch-card rows, loaded in the background. The
 * group listing is read from the arguments in onCreate, before onCreateView starts loader 0, so
 * onCreateLoader can pass it to LoyaltyGroupLoader. That loader calls loyaltyGroupForListing() off
 * the main thread, and onLoadFinished replaces the adapter's rows. No loading indicator is used
 * here, and tapping a member opens its ListingLoyaltyFragment through the host activity.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.db.QbotData;
import com.cytalio.model.Listing;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyGroupFragment extends SherlockListFragment
{
	private QbotFragmentHost fragmentHost;
	/**
	 * Set once in onCreate, which runs before onCreateView, so onCreateLoader always finds it.
	 */
	private Listing listing;

	/**
	 * Needed for the system to recreate the fragment; the listing then comes from the restored
	 * arguments.
	 */
	public LoyaltyGroupFragment()
	{
	}

	/**
	 * The group listing is kept in the arguments, so the system can rebuild the fragment with it,
	 * and is handed to the loader when the loader is created.
	 */
	public LoyaltyGroupFragment(Listing listing)
	{
		Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
	}

    @Override
    public void onStart() {
            super.onStart();
            GoogleAnalytics gai = GoogleAnalytics.getInstance(this.getActivity());
            gai.getDefaultTracker().sendView("Loyalty Group Screen");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragment = inflater.inflate(R.layout.fragment_loyalty_group, container, false);
		
		LoyaltyGroupAdapter adapter = new LoyaltyGroupAdapter(QbotData.instance(getActivity().getApplicationContext()), getActivity());
		this.setListAdapter(adapter);
		LoaderManager loaderManager = getLoaderManager();
		// Each fragment has its own LoaderManager, so this id 0 does not clash with the loyalty
		// list's loader 0.
		loaderManager.initLoader(0, null, adapter);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			fragmentHost = (QbotFragmentHost) activity;
		}
		catch (ClassCastException ex)
		{
			throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Listing listing = (Listing) getListAdapter().getItem(position);
		// Members always open ListingLoyaltyFragment; group() is not checked here.
		fragmentHost.showFragment(new ListingLoyaltyFragment(listing), true, false);
	}

	/**
	 * Holds the member rows; unlike the other list screens, it drives no loading view.
	 */
	private class LoyaltyGroupAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks<List<Listing>>
	{
		private final QbotData data;
		private final Context context;
		private final List<Listing> listings;

		public LoyaltyGroupAdapter(QbotData data, Context context)
		{
			this.data = data;
			this.context = context;
			listings = new ArrayList<Listing>();
		}

		@Override
		public int getCount()
		{
			return listings.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listings.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return listings.get(position).id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				
				view  = inflater.inflate(R.layout.list_item_loyalty, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.pointContainer = (LinearLayout) view.findViewById(R.id.listitem_point_container);
				viewHolder.logo = (ImageView) view.findViewById(R.id.listitem_listing_logo);
				viewHolder.loveOverlay = (ImageView) view.findViewById(R.id.listitem_listing_love_overlay);
				// Slot numbers match ids point1 to point10, so an index equals its point number.
				viewHolder.points[1] = (ImageView) view.findViewById(R.id.listitem_point1);
				viewHolder.points[2] = (ImageView) view.findViewById(R.id.listitem_point2);
				viewHolder.points[3] = (ImageView) view.findViewById(R.id.listitem_point3);
				viewHolder.points[4] = (ImageView) view.findViewById(R.id.listitem_point4);
				viewHolder.points[5] = (ImageView) view.findViewById(R.id.listitem_point5);
				viewHolder.points[6] = (ImageView) view.findViewById(R.id.listitem_point6);
				viewHolder.points[7] = (ImageView) view.findViewById(R.id.listitem_point7);
				viewHolder.points[8] = (ImageView) view.findViewById(R.id.listitem_point8);
				viewHolder.points[9] = (ImageView) view.findViewById(R.id.listitem_point9);
				viewHolder.points[10] = (ImageView) view.findViewById(R.id.listitem_point10);
				viewHolder.arrow_center = (ImageView) view.findViewById(R.id.loyalty_arrow_center);
				viewHolder.arrow_left = (ImageView) view.findViewById(R.id.loyalty_arrow_left);
				viewHolder.arrow_right = (ImageView) view.findViewById(R.id.loyalty_arrow_right);
				view.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			Listing listing = listings.get(position);
			// With maxScans 5 and 2 points, slots 1-2 are filled, 3-5 empty and 6-10 hidden.
			// Points beyond maxScans set images only on hidden slots.
			int numScans = listing.maxScans();
			int loyaltyPoints = listing.loyaltyPoints();
			for (int pointNum = 1; pointNum <= 10; pointNum++)
			{
				ImageView point = viewHolder.points[pointNum];
				if (pointNum <= numScans)
				{
					point.setVisibility(View.VISIBLE);
				}
				else
				{
					point.setVisibility(View.INVISIBLE);
				}
				// Every slot's image is reset, so recycled rows carry nothing from their previous
				// listing.
				point.setImageResource(pointNum <= loyaltyPoints ? R.drawable.point : R.drawable.point_empty);
			}
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Drops any pending logo load left on a recycled view before starting this row's.
			imageLoader.cancelDisplayTask(viewHolder.logo);
			imageLoader.displayImage(listing.logoUrl(), viewHolder.logo);
			if (listing.loved())
			{
				viewHolder.loveOverlay.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.loveOverlay.setVisibility(View.INVISIBLE);
			}
			// Arrows show only when a member is itself a group.
			if (listing.group())
			{
				viewHolder.arrow_left.setVisibility(View.VISIBLE);
				viewHolder.arrow_right.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.arrow_left.setVisibility(View.INVISIBLE);
				viewHolder.arrow_right.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}

		@Override
		public Loader<List<Listing>> onCreateLoader(int id, Bundle args)
		{
			// The loader keeps the listing it was created with; a reused loader 0 keeps querying
			// that same group.
			return new LoyaltyGroupLoader(data, context, listing);
		}

		@Override
		public void onLoadFinished(Loader<List<Listing>> loader, List<Listing> newListings)
		{
			listings.clear();
			listings.addAll(newListings);
			// Rows are replaced in full; there is no indicator to hide.
			notifyDataSetChanged();
		}

		/**
		 * Nothing is cleared on reset, so the last loaded rows stay in the adapter.
		 */
		@Override
		public void onLoaderReset(Loader<List<Listing>> loader)
		{
		}
	}
	
	/**
	 * Static, holding only the data source and the group listing, so no fragment reference
	 * outlives a load.
	 */
	private static class LoyaltyGroupLoader extends AsyncTaskLoader<List<Listing>>
	{
		private final QbotData data;
		private final Listing listing;

		public LoyaltyGroupLoader(QbotData data, Context context, Listing listing)
		{
			super(context);
			this.data = data;
			this.listing = listing;
		}

		@Override
		public List<Listing> loadInBackground()
		{
			// Runs off the main thread and returns the members of the given group listing.
			return data.loyaltyGroupForListing(listing);
		}

		@Override
		protected void onStartLoading()
		{
			// Forcing the load on every start re-queries the group each time, with no cached
			// result.
			forceLoad();
			super.onStartLoading();
		}
	}
	
	/**
	 * One per inflated row, kept in the row's tag so rebinding needs no lookups.
	 */
	private static class ViewHolder
	{
		public LinearLayout pointContainer;
		public ImageView logo;
		public ImageView loveOverlay;
		// Indexed 1..10; slot 0 is unused
		public ImageView[] points = new ImageView[11];
		public ImageView arrow_center;
		public ImageView arrow_left;
		public ImageView arrow_right;
	}
}
