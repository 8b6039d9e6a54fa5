/*
 * Shows the user's loved listings in a list that is filled in the background. onCreateView makes
 * the loading indicator visible, builds a LoveAdapter that is both the list adapter and the loader
 * callbacks, and starts loader 0. LoveLoader then calls loveListings() off the main thread, and
 * onLoadFinished swaps the rows in and hides the indicator. Row taps and taps on a row's offer
 * strip both go to the host activity, which onAttach casts before any view exists.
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.db.QbotData;
import com.cytalio.model.Listing;
import com.cytalio.model.Reward;
import com.cytalio.model.RewardType;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.List;

public class LoveFragment extends SherlockListFragment implements IrresistibleOfferClickListener
{
	/**
	 * Kept so onListItemClick can read rows; a new adapter is built on every onCreateView.
	 */
	private LoveAdapter adapter;
	/**
	 * The adapter's loader callbacks toggle this view, so it must be assigned before initLoader
	 * runs.
	 */
	private View loadingView;
	private QbotFragmentHost fragmentHost;
	
    @Override
    public void onStart() {
            super.onStart();
            GoogleAnalytics gai = GoogleAnalytics.getInstance(this.getActivity());
            // Runs on every start, so coming back to this screen records another view.
            gai.getDefaultTracker().sendView("Love Screen");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View dashboard = inflater.inflate(R.layout.fragment_love, container, false);
		loadingView = dashboard.findViewById(R.id.loading);
		loadingView.setVisibility(View.VISIBLE);
		
		adapter = new LoveAdapter(QbotData.instance(getActivity().getApplicationContext()), getActivity());
		this.setListAdapter(adapter);
		// Registered before the loader starts, so the first rows bound already forward offer taps.
		adapter.setIrresistibleOfferClickListener(this);
		LoaderManager loaderManager = getLoaderManager();
		// If loader 0 already exists, for example after the view is rebuilt, it is reused and its
		// last result is delivered to this new adapter; otherwise onCreateLoader is called.
		loaderManager.initLoader(0, null, adapter);
		return dashboard;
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
			// Rethrown with the activity's name so the failure says which host lacks the
			// interface.
			throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Positions map straight into the adapter's list, which holds only Listing objects.
		Listing listing = (Listing) adapter.getItem(position);
		fragmentHost.showListing(listing);
	}

	@Override
	public void onOfferClick(Listing listing)
	{
		fragmentHost.showListingRewards(listing);
	}
	
	/**
	 * Keeps its own copy of the rows, which each finished load replaces in full.
	 */
	private class LoveAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks<List<Listing>>
	{
		private final QbotData data;
		private final Context context;
		private final List<Listing> listings;
		/**
		 * When null, offer taps are ignored.
		 */
		private IrresistibleOfferClickListener offerClickListener;

		public LoveAdapter(QbotData data, Context context)
		{
			this.data = data;
			this.context = context;
			listings = new ArrayList<Listing>();
		}
		
		public void setIrresistibleOfferClickListener(IrresistibleOfferClickListener listener)
		{
			offerClickListener = listener;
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
			// Only a new row gets inflated, gets its holder and gets the offer click listener; a
			// recycled row keeps all three through its tag.
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				
				view = inflater.inflate(R.layout.list_item_listing, parent, false);
				ListingViewHolder viewHolder = new ListingViewHolder();
				viewHolder.logo = (ImageView) view.findViewById(R.id.listitem_listing_logo);
				viewHolder.loveOverlay = (ImageView) view.findViewById(R.id.listitem_listing_love_overlay);
				viewHolder.name = (TextView) view.findViewById(R.id.listitem_listing_name);
				viewHolder.address = (TextView) view.findViewById(R.id.listitem_listing_address);
				viewHolder.address2 = (TextView) view.findViewById(R.id.listitem_listing_address2);
				viewHolder.phone = (TextView) view.findViewById(R.id.listitem_listing_phone);
				viewHolder.distance = (TextView) view.findViewById(R.id.listitem_listing_distance);
				viewHolder.irresistibleOffer = (LinearLayout) view.findViewById(R.id.listitem_listing_irresistible_offer);
				viewHolder.irresistibleOfferIcon = (ImageView) view.findViewById(R.id.listitem_listing_irresistible_offer_icon);
				viewHolder.irresistibleOfferText = (TextView) view.findViewById(R.id.listitem_listing_irresistible_offer_text);
				
				view.setTag(viewHolder);
				
				// The offer view carries its listing as tag (set below in each bind)
				viewHolder.irresistibleOffer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Read at click time, so a recycled row reports the listing it is bound to
						// now, not the one it was created for.
						Listing listing = (Listing) v.getTag();
						if (offerClickListener != null)
						{
							offerClickListener.onOfferClick(listing);
						}
					}
				});
			}
			
			ListingViewHolder holder = (ListingViewHolder) view.getTag();
			
			Listing listing = listings.get(position);
			holder.name.setText(listing.name());
			holder.address.setText(listing.address());
			// For city "Springfield", state "IL" and zip "62701" this shows "Springfield, IL
			// 62701".
			holder.address2.setText(listing.city() + ", " + listing.state() + " " + listing.zip());
			holder.phone.setText(listing.phone());
			holder.loveOverlay.setVisibility(listing.loved() ? View.VISIBLE : View.INVISIBLE);
			holder.distance.setVisibility(View.INVISIBLE);
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// A recycled ImageView may still have a pending load for its old listing; cancelling
			// it stops that logo from landing over the new one.
			imageLoader.cancelDisplayTask(holder.logo);
			imageLoader.displayImage(listing.logoUrl(), holder.logo);
			
			Reward irresistibleReward = listing.irresistibleReward();
			if (irresistibleReward != null)
			{
				holder.irresistibleOffer.setVisibility(View.VISIBLE);
				holder.irresistibleOffer.setTag(listing);
				holder.irresistibleOfferIcon.setVisibility(View.INVISIBLE);
				// Checked first, so a used-up reward, for example 3 uses of 3, gets the used
				// background and no icon even when it is VIP.
				if (irresistibleReward.numUses() >= irresistibleReward.maxUses())
				{
					holder.irresistibleOffer.setBackgroundResource(R.drawable.bg_reward_used);
				}
				else if (irresistibleReward.rewardType() == RewardType.VIP)
				{
					holder.irresistibleOffer.setBackgroundResource(R.drawable.bg_reward);
					holder.irresistibleOfferIcon.setVisibility(View.VISIBLE);
					// A VIP offer shows unlocked when the listing is loved and locked otherwise.
					holder.irresistibleOfferIcon.setImageResource(listing.loved() ? R.drawable.offer_unlocked : R.drawable.offer_locked);
				}
				else
				{
					holder.irresistibleOffer.setBackgroundResource(R.drawable.bg_reward);
				}
				holder.irresistibleOfferText.setText(irresistibleReward.title());
			}
			else
			{
				// Text is cleared as well, so a recycled row shows no stale offer title.
				holder.irresistibleOffer.setVisibility(View.INVISIBLE);
				holder.irresistibleOfferText.setText("");
			}
			
			return view;
		}

		@Override
		public Loader<List<Listing>> onCreateLoader(int id, Bundle args)
		{
			// Called only when loader 0 does not exist yet.
			loadingView.setVisibility(View.VISIBLE);
			return new LoveLoader(data, context);
		}

		@Override
		public void onLoadFinished(Loader<List<Listing>> loader, List<Listing> newListings)
		{
			listings.clear();
			listings.addAll(newListings);
			notifyDataSetChanged();
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public void onLoaderReset(Loader<List<Listing>> loader)
		{
			// The rows already shown are kept; only the indicator comes back.
			loadingView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Static and holding no fragment reference, so a running load does not keep the fragment
	 * alive.
	 */
	private static class LoveLoader extends AsyncTaskLoader<List<Listing>>
	{
		private final QbotData data;

		public LoveLoader(QbotData data, Context context)
		{
			super(context);
			this.data = data;
		}

		@Override
		public List<Listing> loadInBackground()
		{
			return data.loveListings();
		}

		@Override
		protected void onStartLoading()
		{
			// Forcing the load on each start means the data is queried again every time the loader
			// starts, with no cached result kept.
			forceLoad();
			super.onStartLoading();
		}
	}
}
