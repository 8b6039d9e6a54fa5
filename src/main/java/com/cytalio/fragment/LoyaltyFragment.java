/*
 * Lists the user's loyalty listings as punch-card rows of up to ten point slots, filled in the
 * background. onCreateView builds a LoyaltyAdapter that serves as both list adapter and loader
 * callbacks and starts loader 0. LoyaltyLoader calls loyaltyListings() off the main thread, and
 * onLoadFinished replaces the rows and hides the loading view. A tap opens a LoyaltyGroupFragment
 * for group listings and a ListingLoyaltyFragment for the rest, both through the host activity
 * cast in onAttach.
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

public class LoyaltyFragment extends SherlockListFragment
{
	/**
	 * Assigned in onCreateView before initLoader, because onCreateLoader makes it visible.
	 */
	private View loadingView;
	private QbotFragmentHost fragmentHost;
	
    @Override
    public void onStart() {
            super.onStart();
            GoogleAnalytics gai = GoogleAnalytics.getInstance(this.getActivity());
            gai.getDefaultTracker().sendView("Loyalty Screen");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragment = inflater.inflate(R.layout.fragment_loyalty, container, false);
		// Its visibility stays as the layout sets it until the loader callbacks change it.
		loadingView = fragment.findViewById(R.id.loading);
		
		LoyaltyAdapter adapter = new LoyaltyAdapter(QbotData.instance(getActivity().getApplicationContext()), getActivity());
		this.setListAdapter(adapter);
		LoaderManager loaderManager = getLoaderManager();
		// If loader 0 survives a view rebuild, it is reused and its last result goes to the new
		// adapter.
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
		// The group flag alone picks the next screen.
		if (listing.group())
			fragmentHost.showFragment(new LoyaltyGroupFragment(listing), true, false);
		else
			fragmentHost.showFragment(new ListingLoyaltyFragment(listing), true, false);
	}
	
	/**
	 * Owns the row list and refills it whenever a load finishes.
	 */
	private class LoyaltyAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks<List<Listing>>
	{
		private final QbotData data;
		private final Context context;
		private final List<Listing> listings;

		public LoyaltyAdapter(QbotData data, Context context)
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
				// Slots 1 to 10 match ids point1 to point10, so an index equals its point number.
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
			// Slots up to maxScans are shown and filled up to loyaltyPoints. With maxScans 6 and 4
			// points, slots 1-4 are filled, 5-6 empty and 7-10 hidden. A maxScans above 10 still
			// shows only ten slots.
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
				// Set even on hidden slots, so a recycled row keeps no image from its previous
				// listing.
				point.setImageResource(pointNum <= loyaltyPoints ? R.drawable.point : R.drawable.point_empty);
			}
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Cancels any pending load for the recycled view so an older logo cannot arrive after
			// the new one.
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
			// Side arrows show only on group rows, which open a group screen when tapped.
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
			// Called only when loader 0 does not exist yet.
			loadingView.setVisibility(View.VISIBLE);
			return new LoyaltyLoader(data, context);
		}

		@Override
		public void onLoadFinished(Loader<List<Listing>> loader, List<Listing> newListings)
		{
			listings.clear();
			listings.addAll(newListings);
			notifyDataSetChanged();
			// Hidden only after the adapter has the new rows.
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onLoaderReset(Loader<List<Listing>> loader)
		{
			// The current rows stay; only the indicator shows again.
			loadingView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Static, so a running load holds no reference to the fragment.
	 */
	private static class LoyaltyLoader extends AsyncTaskLoader<List<Listing>>
	{
		private final QbotData data;

		public LoyaltyLoader(QbotData data, Context context)
		{
			super(context);
			this.data = data;
		}

		@Override
		public List<Listing> loadInBackground()
		{
			return data.loyaltyListings();
		}

		@Override
		protected void onStartLoading()
		{
			// Forcing the load on every start queries the data again each time, with no cached
			// result.
			forceLoad();
			super.onStartLoading();
		}
	}
	
	/**
	 * One per inflated row, stored as the row's tag so a recycled row needs no more findViewById
	 * calls.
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
