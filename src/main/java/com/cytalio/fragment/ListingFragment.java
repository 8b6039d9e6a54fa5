/*
 * Shows one listing's detail screen: logo, love status, name, comma-joined categories, and buttons
 * for call, directions, rewards, loyalty, about, email and website. The listing travels in the
 * fragment arguments and is read back in onCreate, so every later step works on that restored
 * object. The host activity, cast in onAttach, supplies the action-bar views, the dialogs and
 * navigation to other fragments. Each resume adds a love toggle button to the host and logs a
 * listing view, and each pause takes that button back. The toggle opens a love status dialog whose
 * result returns through onActivityResult, which updates the listing, stores the new status and
 * refreshes the screen.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.fragment.LoveStatusDialogFragment.LoveDialogMode;
import com.cytalio.model.Category;
import com.cytalio.model.Listing;
import com.quatetec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListingFragment extends SherlockFragment {
	/**
	 * Restored from the arguments in onCreate; its loved flag drives the overlay, the status text
	 * and the toggle label.
	 */
	private Listing listing;
	/**
	 * Set in onAttach from the host activity; used for action views, dialogs and showing other
	 * fragments.
	 */
	private QbotFragmentHost fragmentHost;
	/**
	 * Rebuilt on every resume, so it refers to the button the host is currently showing; it stays
	 * null until the first resume.
	 */
	private Button loveToggle;

	/**
	 * No-argument form used when the platform re-creates the fragment; the listing then comes from
	 * the restored arguments.
	 */
	public ListingFragment() {
		super();
	}

	public ListingFragment(final Listing listing) {
		super();
		// Kept in the arguments, so the system can rebuild the fragment with its listing.
		final Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		setArguments(arguments);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listing is read from the arguments rather than kept from the constructor, so a
		// re-created fragment gets the same listing back.
		this.listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			this.fragmentHost = (QbotFragmentHost) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Hands the host the same button instance that onResume added, since onResume builds a new
		// one each time.
		this.fragmentHost.removeActionViews(Arrays.asList((View) this.loveToggle));
	}

	@Override
	public void onResume() {
		super.onResume();
		
		final List<View> views = new ArrayList<View>();

		// 44 density-independent units are turned into pixels; at density 2.0 this gives 88, so
		// the button below is 176 by 88 pixels.
		final int pixels = 44;

		final float scale = this.getActivity().getResources().getDisplayMetrics().density;
		final int dpAsPixels = (int) (pixels * scale);

		this.loveToggle = new Button(this.getActivity());
		this.loveToggle.setOnClickListener(new LoveToggleOnClickListener());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(2 * dpAsPixels, dpAsPixels);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		this.loveToggle.setLayoutParams(params);
		this.loveToggle.setTextColor(Color.WHITE);
		// Resource id 0 clears the button background, leaving only the white text.
		this.loveToggle.setBackgroundResource(0);
		// The label offers the opposite of the current state: unsubscribe when loved, subscribe
		// otherwise.
		if (this.listing.loved()) {
			this.loveToggle.setText(R.string.action_love_unsubscribe);
		} else {
			this.loveToggle.setText(R.string.action_love_subscribe);
		}
		views.add(this.loveToggle);

		this.fragmentHost.showActionViews(views);
		// Each resume logs a listing view for the stored user, so returning to this screen counts
		// again.
		QbotApiClient.instance(this.getActivity()).logListingView(QbotData.instance(this.getActivity()).user(),
				this.listing);
	}

	/**
	 * Picks the dialog mode from the current loved flag. It makes this fragment the dialog's
	 * target with TOGGLE_LOVE_STATUS, so the dialog's answer is delivered to onActivityResult
	 * here.
	 */
	private class LoveToggleOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			final LoveDialogMode mode;
			if (ListingFragment.this.listing.loved()) {
				mode = LoveDialogMode.Unsubscribe;
			} else {
				mode = LoveDialogMode.Subscribe;
			}
			final LoveStatusDialogFragment loveStatusDialogFragment = new LoveStatusDialogFragment(mode);
			loveStatusDialogFragment.setTargetFragment(ListingFragment.this, TOGGLE_LOVE_STATUS);
			ListingFragment.this.fragmentHost.showDialog(loveStatusDialogFragment);
		}
	}

	/**
	 * Request code that onActivityResult matches to tell the love dialog's result apart from
	 * others.
	 */
	public static final int TOGGLE_LOVE_STATUS = 300;

	/**
	 * We get this callback from the LoveStatusDialog after the user has either
	 * clicked cancel, unsubscribed, or subscribed.
	 * 
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than OK for this request code, such as a cancel, leaves the listing and
		// the screen untouched.
		if (requestCode == TOGGLE_LOVE_STATUS && resultCode == Activity.RESULT_OK) {

			// Falls back to the current loved flag, so a missing extra keeps the status as it was.
			final boolean newStatus = data.getBooleanExtra(LoveStatusDialogFragment.EXTRA_LOVE_STATUS, this.listing.loved());
			final ImageView loveOverlay = (ImageView) getView().findViewById(R.id.listing_love_overlay);
			final TextView loveStatus = (TextView) getView().findViewById(R.id.listing_love_status);

			this.listing.setLoved(newStatus);
			// The new status is stored through QbotData as well as on the in-memory listing.
			QbotData.instance(this.getActivity()).loveStatusForListing(this.listing, this.listing.loved());

			// Applies the same view rules as onCreateView and onResume, so the open screen matches
			// the new status without being rebuilt.
			if (this.listing.loved()) {
				loveOverlay.setVisibility(View.VISIBLE);
				loveStatus.setText(R.string.you_love_us);
				this.loveToggle.setText(R.string.action_love_unsubscribe);

			} else {
				loveOverlay.setVisibility(View.INVISIBLE);
				loveStatus.setText(R.string.you_love_us_not);
				this.loveToggle.setText(R.string.action_love_subscribe);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_listing, container, false);

		final ImageView listingLogo = (ImageView) view.findViewById(R.id.listing_logo);
		// The image loader fetches the logo from its URL and fills the view when the image is
		// ready.
		ImageLoader.getInstance().displayImage(this.listing.logoUrl(), listingLogo);

		// love overlay stuff at the top
		final ImageView loveOverlay = (ImageView) view.findViewById(R.id.listing_love_overlay);
		final TextView loveStatus = (TextView) view.findViewById(R.id.listing_love_status);
		if (this.listing.loved()) {
			loveOverlay.setVisibility(View.VISIBLE);
			loveStatus.setText(R.string.you_love_us);
		} else {
			loveOverlay.setVisibility(View.INVISIBLE);
			loveStatus.setText(R.string.you_love_us_not);
		}

		final TextView name = (TextView) view.findViewById(R.id.listing_name);
		name.setText(this.listing.name());

		final TextView categories = (TextView) view.findViewById(R.id.listing_categories);
		// Names are joined with commas: categories A and B give "A,B,", and the last character is
		// then dropped to leave "A,B"; an empty list leaves the text empty.
		final StringBuilder cats = new StringBuilder();
		for (final Category cat : this.listing.categories()) {
			cats.append(cat.name()).append(",");
		}
		// drop the trailing comma
		if (cats.length() > 0) {
			cats.deleteCharAt(cats.length() - 1);
		}
		categories.setText(cats);

		// Each button gets its own listener class below, and each of them reads the listing field
		// at click time.
		final Button callButton = (Button) view.findViewById(R.id.listing_call_button);
		callButton.setOnClickListener(new CallOnClickListener());

		final Button directionButton = (Button) view.findViewById(R.id.listing_directions_button);
		directionButton.setOnClickListener(new DirectionsOnClickListener());

		final Button rewardButton = (Button) view.findViewById(R.id.listing_rewards_button);
		rewardButton.setOnClickListener(new RewardOnClickListener());

		final Button loyaltyButton = (Button) view.findViewById(R.id.listing_loyalty_button);
		loyaltyButton.setOnClickListener(new LoyaltyOnClickListener());

		final Button aboutButton = (Button) view.findViewById(R.id.listing_about_button);
		aboutButton.setOnClickListener(new AboutOnClickListener());

		final Button emailButton = (Button) view.findViewById(R.id.listing_email_button);
		emailButton.setOnClickListener(new EmailOnClickListener());

		final Button websiteButton = (Button) view.findViewById(R.id.listing_website_button);
		websiteButton.setOnClickListener(new WebsiteOnClickListener());

		// if the listing has no loyalty rewards, then don't show the loyalty
		// button
		if (this.listing.loyaltyRewards().size() == 0) {
			// INVISIBLE keeps the button's space in the layout instead of removing it.
			loyaltyButton.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	/**
	 * The loyalty, about, rewards and website listeners each push a new fragment built from this
	 * listing through the host.
	 */
	private class LoyaltyOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			ListingFragment.this.fragmentHost.showFragment(new ListingLoyaltyFragment(
					ListingFragment.this.listing), true, false);
		}
	}

	private class AboutOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			ListingFragment.this.fragmentHost.showFragment(new AboutFragment(listing), true, false);
		}
	}

	private class RewardOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			ListingFragment.this.fragmentHost
					.showFragment(new RewardsFragment(ListingFragment.this.listing), true, false);
		}
	}

	private class WebsiteOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			ListingFragment.this.fragmentHost
					.showFragment(new WebsiteFragment(ListingFragment.this.listing), true, false);
		}
	}

	private class EmailOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			// Sends one EXTRA_EMAIL entry, the listing's address. The message/rfc822 type narrows
			// the choices to apps that accept email messages, and createChooser shows the picker
			// on every tap.
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { ListingFragment.this.listing.email() });
			intent.setType("message/rfc822");
			startActivity(Intent.createChooser(intent, "Choose an Email client :"));
		}
	}

	private class DirectionsOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			// The destination is "latitude,longitude"; for example, 51.5 and -0.12 give
			// daddr=51.5,-0.12, and the start is left as the phone's current location for the maps
			// page.
			final String daddr = ListingFragment.this.listing.latitude() + "," + ListingFragment.this.listing.longitude();
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=Current+Location&daddr="
							+ daddr));
			startActivity(intent);

		}
	}

	private class CallOnClickListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still
			// places the call.
			final Intent in = new Intent(Intent.ACTION_DIAL);
			in.setData(Uri.parse("tel:" + ListingFragment.this.listing.phone()));
			startActivity(in);
		}
	}

}
