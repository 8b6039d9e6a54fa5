/*
 * Shows a listing's loyalty card: up to ten point markers, the points the user holds, and a list
 * of rewards with the scans each one still needs. The listing comes from the fragment arguments,
 * and its loyaltyRewards list backs the adapter; loyaltyPoints and maxScans drive both the markers
 * and the rows. Tapping a reward first checks for a network connection; if enough points are held,
 * it asks for confirmation and opens a redeem dialog targeted at this fragment. When that dialog
 * reports back, onActivityResult redraws the markers and the list from the same listing object. An
 * info button switches every row between title and description.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.Listing;
import com.cytalio.model.Reward;
import com.quatetec.R;

import java.util.List;

public class ListingLoyaltyFragment extends SherlockFragment implements OnItemClickListener {
	private QbotFragmentHost fragmentHost;
	private Listing listing;
	private RewardAdapter rewardAdapter;
	/**
	 * The same list the listing holds, taken once in onCreate; the adapter and onItemClick index
	 * into it by position.
	 */
	private List<Reward> rewards;
	/**
	 * Filled in onCreateView and read by updatePoints, so updatePoints can only run once the view
	 * has been built.
	 */
	private ImageView[] pointViews;

	public ListingLoyaltyFragment() {
		super();
	}

	public ListingLoyaltyFragment(final Listing listing) {
		super();
		// Kept in the arguments, so the system can rebuild the fragment with its listing.
		final Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		setArguments(arguments);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
		this.rewards = this.listing.loyaltyRewards();
	}

	@Override
	public void onStart() {
		super.onStart();

		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		final Tracker defaultTracker = analytics.getDefaultTracker();
		// Sends one screen view to the default analytics tracker on every start.
		defaultTracker.sendView("Listing Loyalty Screen");
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			this.fragmentHost = (QbotFragmentHost) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a listing view on each resume, as the detail screen also does.
		QbotApiClient.instance(this.getActivity()).logListingView(QbotData.instance(this.getActivity()).user(),
				this.listing);
	}

	/**
	 * Returns true only when an active network exists and reports itself connected;
	 * getActiveNetworkInfo gives null when there is no active network.
	 */
	private boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// Offline taps stop here with an information dialog, before any reward is looked up.
		if (!isNetworkAvailable()) {
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle("QBOT")
					.setMessage(
							"No Active Network Connection.  You cannot earn scans or redeem rewards without an active connection.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// no action here, it just closes the dialog.
						}
					}).create();
			dialog.show();

			return;
		}

		final Reward reward = (Reward) this.rewardAdapter.getItem(position);
		// Scans still needed for this reward: 10 required with 7 points gives 3, while 10 required
		// with 12 points gives -2, which counts as ready.
		final int remainingScans = reward.scansRequired() - this.listing.loyaltyPoints();
		// Rewards still short of points get no dialog; only ready rewards can be cashed in.
		if (remainingScans <= 0) {

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle("QBOT")
					.setMessage("Are you sure you want to cash your points in to redeem this reward?")
					.setPositiveButton("Cash In", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The redeem dialog targets this fragment with REDEEM_REWARD, so its
							// result arrives in onActivityResult below.
							final RedeemRewardFragment redeemRewardFragment = new RedeemRewardFragment(
									ListingLoyaltyFragment.this.listing, reward);
							redeemRewardFragment.setTargetFragment(ListingLoyaltyFragment.this, RedeemRewardFragment.REDEEM_REWARD);
							ListingLoyaltyFragment.this.fragmentHost.showDialog(redeemRewardFragment);

						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// close dialog
							dialog.dismiss();
						}
					}).create();
			dialog.show();

		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The request and result codes are not checked; whatever comes back, the markers and rows
		// are redrawn from the listing's current points.
		super.onActivityResult(requestCode, resultCode, data);
		// we get this result from the RedeemRewardFragment, which will modify
		// the number of loyalty points for us. so, we'll check those and update
		// the UI.
		updatePoints();

		// updating the adapter will make sure that if the reward was reused,
		// then the user can now see remaining scans
		this.rewardAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Loaded from the app's assets and applied only to the scans label.
		final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");

		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_listing_loyalty, container, false);

		final ImageView listingLogo = (ImageView) view.findViewById(R.id.listing_logo);
		ImageLoader.getInstance().displayImage(this.listing.logoUrl(), listingLogo);

		// love overlay stuff at the top
		final ImageView loveOverlay = (ImageView) view.findViewById(R.id.listing_love_overlay);
		// Only the overlay is switched here; this screen has no love status text.
		if (this.listing.loved()) {
			loveOverlay.setVisibility(View.VISIBLE);
		} else {
			loveOverlay.setVisibility(View.INVISIBLE);
		}

		final TextView name = (TextView) view.findViewById(R.id.listing_name);
		name.setText(this.listing.name());

		final TextView scans = (TextView) view.findViewById(R.id.listing_loyalty_text_scans);
		scans.setTypeface(font);

		final ListView list = (ListView) view.findViewById(R.id.listing_loyalty_rewards);
		// A new adapter is created with each view, and row taps go to this fragment's onItemClick.
		this.rewardAdapter = new RewardAdapter();
		list.setAdapter(this.rewardAdapter);
		list.setOnItemClickListener(this);

		// cache pointer to the points, where 1-10 are points that are earned
		// when
		// the index is the point you're trying to affect
		this.pointViews = new ImageView[11];
		this.pointViews[0] = null;
		this.pointViews[1] = (ImageView) view.findViewById(R.id.listing_loyalty_point1);
		this.pointViews[2] = (ImageView) view.findViewById(R.id.listing_loyalty_point2);
		this.pointViews[3] = (ImageView) view.findViewById(R.id.listing_loyalty_point3);
		this.pointViews[4] = (ImageView) view.findViewById(R.id.listing_loyalty_point4);
		this.pointViews[5] = (ImageView) view.findViewById(R.id.listing_loyalty_point5);
		this.pointViews[6] = (ImageView) view.findViewById(R.id.listing_loyalty_point6);
		this.pointViews[7] = (ImageView) view.findViewById(R.id.listing_loyalty_point7);
		this.pointViews[8] = (ImageView) view.findViewById(R.id.listing_loyalty_point8);
		this.pointViews[9] = (ImageView) view.findViewById(R.id.listing_loyalty_point9);
		this.pointViews[10] = (ImageView) view.findViewById(R.id.listing_loyalty_point10);

		// This call comes after pointViews is filled, because updatePoints reads that array.
		updatePoints();

		final ImageButton infoButton = (ImageButton) view.findViewById(R.id.listing_loyalty_info_button);
		infoButton.setOnClickListener(new InfoButtonOnClickListener());

		return view;

	}

	/**
	 * Set up the promotion points to display either point or no point, depending
	 * on how you are with redeeming.. then set it to invisible if the reward
	 * shouldn't show it.
	 */
	private void updatePoints() {
		// Example: maxScans 6 with 4 points shows markers 1-6, fills 1-4, leaves 5-6 as empty
		// outlines and hides 7-10; 10 or more points fill all ten markers.
		final int maxScans = this.listing.maxScans();

		final int userPoints = this.listing.loyaltyPoints();
		for (int i = 1; i <= 10; i++) {
			final ImageView pointView = this.pointViews[i];

			// INVISIBLE keeps a hidden marker's slot, so the visible markers stay in place.
			if (i <= maxScans) {
				pointView.setVisibility(View.VISIBLE);
			} else {
				pointView.setVisibility(View.INVISIBLE);
			}

			if (i <= userPoints) {
				pointView.setImageResource(R.drawable.point);
			} else {
				pointView.setImageResource(R.drawable.point_empty);
			}
		}
	}

	/**
	 * Builds the rows of the rewards list; the showDescription flag applies to every row at once.
	 */
	private class RewardAdapter extends BaseAdapter {
		private boolean showDescription = false;

		public RewardAdapter() {
			super();
		}

		/**
		 * Flips the flag and notifies the list, so the visible rows are rebuilt with the other
		 * container showing.
		 */
		public void toggleShowDescription() {
			this.showDescription = !this.showDescription;
			notifyDataSetChanged();
		}

		public boolean showDescription() {
			return this.showDescription;
		}

		private void setShowDescription(final boolean showDescription) {
			this.showDescription = showDescription;
		}

		@Override
		public int getCount() {
			return ListingLoyaltyFragment.this.rewards.size();
		}

		@Override
		public Object getItem(final int index) {
			return ListingLoyaltyFragment.this.rewards.get(index);
		}

		@Override
		public long getItemId(final int index) {
			// Uses the reward's own id rather than its position.
			return ListingLoyaltyFragment.this.rewards.get(index).id();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A new row is inflated on every call, so nothing from a recycled row carries over.
			final View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_loyalty_reward, parent,
					false);

			final TextView titleEmphasis = (TextView) rowView
					.findViewById(R.id.listitem_loyalty_reward_title_emphasis);
			final TextView titleDetail = (TextView) rowView.findViewById(R.id.listitem_loyalty_reward_title_detail);
			final TextView scansRequired = (TextView) rowView.findViewById(R.id.listitem_loyalty_ticker_count);
			final TextView rewardDescription = (TextView) rowView
					.findViewById(R.id.listitem_loyalty_reward_description);

			final ImageView ticker = (ImageView) rowView.findViewById(R.id.listitem_loyalty_ticker);

			final LinearLayout titleContainer = (LinearLayout) rowView
					.findViewById(R.id.listitem_loyalty_title_container);
			final LinearLayout descriptionContainer = (LinearLayout) rowView
					.findViewById(R.id.listitem_loyalty_description_container);

			final Reward reward = ListingLoyaltyFragment.this.rewards.get(position);
			// Uses the same count as onItemClick: a positive value shows the ticker and the
			// number, and zero or below shows the ready image and hides the number.
			final int remainingScans = reward.scansRequired() - ListingLoyaltyFragment.this.listing.loyaltyPoints();
			if (remainingScans > 0) {
				ticker.setImageResource(R.drawable.ticker);
				scansRequired.setVisibility(View.VISIBLE);
			} else {
				ticker.setImageResource(R.drawable.ready_to_use);
				scansRequired.setVisibility(View.INVISIBLE);
			}

			titleEmphasis.setText(reward.titleEmphasis());
			titleDetail.setText(reward.titleDetail());
			rewardDescription.setText(reward.description());
			scansRequired.setText(Integer.toString(remainingScans));

			// Title and description swap visibility; INVISIBLE keeps both containers in the
			// layout.
			if (this.showDescription) {
				titleContainer.setVisibility(View.INVISIBLE);
				descriptionContainer.setVisibility(View.VISIBLE);
			} else {
				titleContainer.setVisibility(View.VISIBLE);
				descriptionContainer.setVisibility(View.INVISIBLE);
			}
			return rowView;
		}
	}

	private class InfoButtonOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			// One tap switches every row between title and description.
			ListingLoyaltyFragment.this.rewardAdapter.toggleShowDescription();
		}
	}
}
