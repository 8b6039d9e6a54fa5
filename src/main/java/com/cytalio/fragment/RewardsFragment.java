/*
 * Lists a listing's rewards, with love rewards first and standard ones after, and opens
 * RedeemRewardFragment through the host activity when an unused reward is tapped. A tap first
 * checks for a network. A VIP reward on a listing not yet loved asks the user to love the listing,
 * saves that choice, and only then opens the dialog. This fragment is set as the dialog's target,
 * so onActivityResult, like onResume, redraws the rows. Each row's background and love icon come
 * from the reward's use count and the listing's loved flag.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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

public class RewardsFragment extends SherlockListFragment {

	private Listing listing;
	/**
	 * Built once in onCreate; the adapter reads this list directly, and list positions index into
	 * it.
	 */
	private List<Reward> rewards;
	/**
	 * Set in onAttach from the activity and used to show the redeem dialog.
	 */
	private QbotFragmentHost fragmentHost;
	private RewardAdapter adapter;

	public RewardsFragment() {
	}

	public RewardsFragment(Listing listing) {
		// Kept in the arguments, so the system can rebuild the fragment with its listing.
		Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
		this.rewards = new ArrayList<Reward>();
		// Love rewards are added before standard ones, so they head the list.
		this.rewards.addAll(this.listing.loveRewards());
		this.rewards.addAll(this.listing.standardRewards());
	}

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getActivity());
		gaInstance.getDefaultTracker().sendView("Reward List Screen");
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// The adapter already exists here because onCreateView runs before onResume.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rewards, container,
				false);

		adapter = new RewardAdapter();
		setListAdapter(adapter);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			fragmentHost = (QbotFragmentHost) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name, so a host without the interface fails as soon as
			// it attaches.
			throw new ClassCastException(activity.toString()
					+ " must implement QbotFragmentHost");
		}
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns false when there is no active network, in which case the info is null, or when
	    // that network is not connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onListItemClick(ListView l,
			View v,
			int position,
			long id) {
		
		if (!isNetworkAvailable()) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle("QBOT")
			.setMessage("No Active Network Connection.  You cannot earn scans or redeem rewards without an active connection.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}})
			.create();
			dialog.show();
			return;
		}
		
		final Reward reward = (Reward) getListAdapter().getItem(position);

		// A reward counts as used once numUses reaches maxUses, so a reward at 1 of 1 uses ignores
		// the tap.
		boolean used = reward.numUses() >= reward.maxUses();

		if (!used) {
			if (reward.rewardType() == RewardType.VIP && !listing.loved()) {
				Dialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle("LOVE")
						.setMessage("By loving us you're going to hear from us when we release sweet rewards or throw a party!")
						.setPositiveButton("LOVE",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The loved flag is set on the listing and then saved
										// through QbotData before the redeem dialog opens.
										listing.setLoved(true);
										QbotData.instance(getActivity()).loveStatusForListing(listing, listing.loved());
										dialog.dismiss();
										RedeemRewardFragment redeemView = new RedeemRewardFragment(listing, reward);
										redeemView.setTargetFragment(RewardsFragment.this, RedeemRewardFragment.REDEEM_REWARD);
										fragmentHost.showDialog(redeemView);
										// Refreshes the rows so that VIP rewards switch to the
										// unlocked love icon.
										adapter.notifyDataSetChanged();
									}})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
			} else {
				RedeemRewardFragment redeemView = new RedeemRewardFragment(
						listing, reward);
				redeemView.setTargetFragment(RewardsFragment.this,
						RedeemRewardFragment.REDEEM_REWARD);
				fragmentHost.showDialog(redeemView);
			}
		}
	}
	
	/**
	 * Called by RedeemRewardFragment on close or after a redemption; it refreshes whatever the
	 * request or result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		adapter.notifyDataSetChanged();
	}

	private class RewardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rewards.size();
		}

		@Override
		public Object getItem(int position) {
			return rewards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return rewards.get(position).id();
		}

		/**
		 * Inflates a fresh row on each call. A Standard reward shows the used or standard
		 * background and hides the love icon. A VIP reward shows the loved or used background and
		 * a locked or unlocked icon from listing.loved(). Any other type keeps the layout's
		 * defaults.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.list_item_reward, parent, false);

			LinearLayout background = (LinearLayout) view
					.findViewById(R.id.listitem_reward_background);
			TextView titleEmphasis = (TextView) view
					.findViewById(R.id.listitem_reward_title_emphasis);
			TextView titleDetail = (TextView) view
					.findViewById(R.id.listitem_reward_title_detail);
			ImageView logo = (ImageView) view
					.findViewById(R.id.listitem_reward_logo);
			ImageView loveStatus = (ImageView) view
					.findViewById(R.id.listitem_reward_love_status);

			Reward reward = rewards.get(position);

			boolean used = reward.numUses() >= reward.maxUses();

			titleEmphasis.setText(reward.titleEmphasis());
			titleDetail.setText(reward.titleDetail());

			ImageLoader.getInstance().displayImage(listing.logoUrl(), logo);

			switch (reward.rewardType()) {
			case Standard:
				background.setBackgroundResource(used ? R.drawable.reward_bg_used
						: R.drawable.reward_bg_standard);
				loveStatus.setVisibility(View.INVISIBLE);
				break;
			case VIP:
				background.setBackgroundResource(!used ? R.drawable.reward_bg_loved
						: R.drawable.reward_bg_used);
				loveStatus.setImageResource(listing.loved() ? R.drawable.icon_love_unlocked
						: R.drawable.icon_love_locked);
				loveStatus.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

			return view;
		}

	}
}
