/*
 * Backs the home list of listings. It loads them through a HomeLoader for the chosen market and
 * category, keeps every loaded listing with its distance from the location stored in QbotData, and
 * shows a filtered, sorted copy. onLoadFinished fills both lists and sorts the shown one, the text
 * filter rebuilds the shown list from the full one on a worker thread, and setListingSort re-sorts
 * it in place; each ends with notifyDataSetChanged. Registered loading listeners hear when a load
 * starts and ends, and taps on a row's offer banner go to the offer click listener.
 */
package com.cytalio.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.db.QbotData;
import com.cytalio.model.Category;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;
import com.cytalio.model.Reward;
import com.cytalio.model.RewardType;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class HomeAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks<List<Listing>>, Filterable {
	// Miles per meter, used to convert the computed distance into miles
	private static final double METERS_PER_MILE = 0.00062137;
	
	private final QbotData data;
	private final Context context;
	/**
	 * All holders from the last load, the source the filter searches.
	 */
	private final List<ListingHolder> listings;
	/**
	 * The rows on screen, re-sorted by current after each load, filter or sort change.
	 */
	private final List<ListingHolder> filteredListings;
	private ListingSort listingSort;
	
	/**
	 * Market and category are read only when a loader is created or reset, so setting them alone
	 * does not reload the list.
	 */
	private Market market;
	private Category category;
	
	private final AlphabeticalListingComparator alphabetical;
	private final NearbyListingComparator nearby;
	/**
	 * The comparator setListingSort picked, kept so that loads and filter results are sorted the
	 * same way.
	 */
	private Comparator<ListingHolder> current;
	
	private IrresistibleOfferClickListener offerClickListener;
	private List<LoadingListener> loadingListeners;
	
	public HomeAdapter(QbotData data, Context context) {
		this.data = data;
		this.context = context;
		// A filter reads it on a worker thread while a load may refill it on the main thread.
		listings = new CopyOnWriteArrayList<HomeAdapter.ListingHolder>();
		filteredListings = new ArrayList<HomeAdapter.ListingHolder>();
		
		listingSort = ListingSort.Alphabetical;
		market = data.selectedMarket();
		category = null;
		
		alphabetical = new AlphabeticalListingComparator();
		nearby = new NearbyListingComparator();
		current = alphabetical;
		loadingListeners = new ArrayList<LoadingListener>();
	}
	
	/**
	 * Listeners are called in order of registration at every load start and finish.
	 */
	public void registerLoadingListener(LoadingListener loadingListener) {
		loadingListeners.add(loadingListener);
	}
	
	public void unregisterLoadingListener(LoadingListener loadingListener) {
		loadingListeners.remove(loadingListener);
	}
	
	public void setIrresistibleOfferClickListener(IrresistibleOfferClickListener offerClickListener) {
		this.offerClickListener = offerClickListener;
	}
	
	public ListingSort listingSort() {
		return listingSort;
	}
	
	/**
	 * Re-sorts only the shown rows; the full list keeps loader order, and the filter sorts its
	 * results again.
	 */
	public void setListingSort(ListingSort listingSort) {
		this.listingSort = listingSort;
		
		switch (this.listingSort) {
		case Alphabetical:
			current = alphabetical;
			break;
		case Nearby:
			current = nearby;
			break;
		}
		Collections.sort(filteredListings, current);
		notifyDataSetChanged();
	}
	
	public Market market() {
		return market;
	}
	
	public void setMarket(Market market) {
		this.market = market;
	}
	
	public Category category() {
		return category;
	}
	
	public void setCategory(Category category) {
		this.category = category;
	}
	
	@Override
	public int getCount() {
		return filteredListings.size(); 
	}
	
	@Override
	public Object getItem(int position) {
		return filteredListings.get(position).listing();
	}
	
	@Override
	public long getItemId(int position) {
		return filteredListings.get(position).listing().id();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListingViewHolder viewHolder;
		
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.list_item_listing, parent, false);
			
			viewHolder = new ListingViewHolder();
			viewHolder.logo = (ImageView)view.findViewById(R.id.listitem_listing_logo);
			viewHolder.loveOverlay = (ImageView)view.findViewById(R.id.listitem_listing_love_overlay);
			viewHolder.name = (TextView)view.findViewById(R.id.listitem_listing_name);
			viewHolder.address = (TextView)view.findViewById(R.id.listitem_listing_address);
			viewHolder.address2 = (TextView)view.findViewById(R.id.listitem_listing_address2);
			viewHolder.phone = (TextView)view.findViewById(R.id.listitem_listing_phone);
			viewHolder.distance = (TextView)view.findViewById(R.id.listitem_listing_distance);
			viewHolder.irresistibleOffer = (LinearLayout)view.findViewById(R.id.listitem_listing_irresistible_offer);
			viewHolder.irresistibleOfferIcon = (ImageView)view.findViewById(R.id.listitem_listing_irresistible_offer_icon);
			viewHolder.irresistibleOfferText = (TextView)view.findViewById(R.id.listitem_listing_irresistible_offer_text);
			view.setTag(viewHolder);
			
			// Added once per inflated row. The listing comes from the banner's tag, which each
			// bind resets, so a recycled row reports the listing it now shows.
			viewHolder.irresistibleOffer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Listing listing = (Listing)v.getTag();
					if (offerClickListener != null) {
						offerClickListener.onOfferClick(listing);
					}
				}
			});
		} else {
			viewHolder = (ListingViewHolder)view.getTag();
		}
		
		ListingHolder listingHolder = filteredListings.get(position);
		Listing listing = listingHolder.listing();
		
		viewHolder.name.setText(listing.name());
		viewHolder.address.setText(listing.address());
		viewHolder.address2.setText(listing.city() + ", " + listing.state() + " " + listing.zip());
		viewHolder.phone.setText(listing.phone());
		// Formatted to two places in the default locale; the text is set on every row but shown
		// only for the Nearby sort.
		String distanceText = String.format("%.2f mi", listingHolder.distance());
		viewHolder.distance.setText(distanceText);
		viewHolder.distance.setVisibility(listingSort == ListingSort.Nearby ? View.VISIBLE : View.INVISIBLE);
		viewHolder.loveOverlay.setVisibility(listing.loved() ? View.VISIBLE : View.INVISIBLE);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// Cancels the recycled view's earlier load, so an old logo cannot land on the new row.
		imageLoader.cancelDisplayTask(viewHolder.logo);
		imageLoader.displayImage(listing.logoUrl(), viewHolder.logo);
		
		Reward reward = listing.irresistibleReward();
		if (reward != null) {
			viewHolder.irresistibleOffer.setVisibility(View.VISIBLE);
			viewHolder.irresistibleOffer.setTag(listing);
			viewHolder.irresistibleOfferIcon.setVisibility(View.INVISIBLE);
			
			// A used-up reward gets the used background whatever its type; otherwise a VIP reward
			// shows an icon, unlocked if the listing is loved and locked if not.
			if (reward.numUses() >= reward.maxUses()) {
				viewHolder.irresistibleOffer.setBackgroundResource(R.drawable.bg_reward_used);
			} else {
				if (reward.rewardType() == RewardType.VIP) {
					viewHolder.irresistibleOffer.setBackgroundResource(R.drawable.bg_reward);

					viewHolder.irresistibleOfferIcon.setVisibility(View.VISIBLE);
					viewHolder.irresistibleOfferIcon.setImageResource(listing.loved() ? R.drawable.offer_unlocked : R.drawable.offer_locked);
				} else {
					viewHolder.irresistibleOffer.setBackgroundResource(R.drawable.bg_reward);
				}
			}
			
			viewHolder.irresistibleOfferText.setText(reward.title());
		} else {
			// Hidden with INVISIBLE, not GONE, so the banner still takes its space in the row.
			viewHolder.irresistibleOffer.setVisibility(View.INVISIBLE);
			viewHolder.irresistibleOfferText.setText("");
		}
		
		return view;
	}
	
	@Override
	public Filter getFilter() {
		return new ListingFilter();
	}
	
	@Override
	public Loader<List<Listing>> onCreateLoader(int id, Bundle args) {
		// Each new loader gets the current market and category, and listeners hear loadingStarted
		// before it runs.
		HomeLoader loader = new HomeLoader(data, context);
		loader.setMarket(market);
		loader.setCategory(category);
		
		for (LoadingListener loadingListener : loadingListeners) {
			loadingListener.loadingStarted();
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<List<Listing>> listLoader, List<Listing> listings) {
		// Without a location every distance is 0, so the Nearby sort, being stable, keeps loader
		// order.
		Location location = QbotData.instance(context).location();
		
		List<ListingHolder> listingHolders = new ArrayList<ListingHolder>();
		for (Listing listing : listings) {
			ListingHolder holder = new ListingHolder(listing);
			if (location != null) {
				float[] results = new float[3];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), listing.latitude(), listing.longitude(), results);
				// results[0] is the distance in meters; for 1609 m this gives 1609 × 0.00062137 ≈
				// 1.00, shown as "1.00 mi".
				double miles = results[0] * METERS_PER_MILE;
				holder.setDistance(miles);
			} else {
				holder.setDistance(0d);
			}
			listingHolders.add(holder);
		}
		
		// The full list is replaced as a whole before the shown list, and both hold the same
		// holder objects.
		this.listings.clear();
		this.listings.addAll(listingHolders);

		filteredListings.clear();
		filteredListings.addAll(listingHolders);
		Collections.sort(filteredListings, current);
		
		notifyDataSetChanged();
		
		for (LoadingListener loadingListener : loadingListeners) {
			loadingListener.loadingComplete();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<Listing>> loader) {
		// The loader is put back to the adapter's current market and category for its next start.
		HomeLoader listLoader = (HomeLoader)loader;
		listLoader.setMarket(market);
		listLoader.setCategory(category);
	}
	
	/**
	 * Closer first; equal distances keep their relative order because Collections.sort is stable.
	 */
	private static class NearbyListingComparator implements Comparator<ListingHolder> {		
		@Override
		public int compare(ListingHolder lhs, ListingHolder rhs) {
			double distance0 = lhs.distance();
			double distance1 = rhs.distance();
			return Double.compare(distance0, distance1);
		}
	}

	/**
	 * Case-sensitive String order, so uppercase names come before lowercase ones.
	 */
	private static class AlphabeticalListingComparator implements Comparator<ListingHolder> {
		@Override
		public int compare(ListingHolder lhs, ListingHolder rhs) {
			Listing listing0 = lhs.listing();
			Listing listing1 = rhs.listing();			
			return listing0.name().compareTo(listing1.name());
		}
	}	
	
	/**
	 * Pairs a listing with its distance in miles, set once per load.
	 */
	static class ListingHolder {
		private final Listing listing;
		private double distance;
		
		public ListingHolder(Listing listing) {
			this.listing = listing;
		}
		
		public double distance() {
			return distance;
		}
		public void setDistance(double distance) {
			this.distance = distance;
		}
		public Listing listing() {
			return listing;
		}
	}
	
	class ListingFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Matches case-sensitively on the name or the keywords; an empty or null constraint
            // returns the whole list.
            if (constraint != null && constraint.length() != 0) {
	            ArrayList<ListingHolder> filtered = new ArrayList<ListingHolder>();
	            
	            for (ListingHolder listingHolder : listings) {
	            	Listing listing = listingHolder.listing();
	            	if (listing.name().contains(constraint) || listing.keywords().contains(constraint)) {
	            		filtered.add(listingHolder);
	            	}
	            }
	            results.values = filtered;
	            results.count = filtered.size();
            } else {
	            // The live full list is returned; publishResults copies from it into the shown
	            // list, so the two stay separate lists.
	            results.values = listings;
	            results.count = listings.size();
            }
            return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, so clearing and refilling the shown list cannot race
            // getView.
            filteredListings.clear();
            List<ListingHolder> newListings = (List<ListingHolder>) results.values;
            filteredListings.addAll(newListings);
            // The filter works from the loader order, so the rows are sorted again as the current
            // sort asks.
            Collections.sort(filteredListings, current);
            notifyDataSetChanged();
		}
	}
}
