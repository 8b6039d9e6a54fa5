/*
 * Plain holder for one listing row's views, including the offer block; its package-private fields
 * are assigned directly.
 */
package com.cytalio.fragment;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ListingViewHolder {
	TextView name;
	TextView address;
	TextView address2;
	TextView phone;
	TextView distance;
	ImageView logo;
	ImageView loveOverlay;
	LinearLayout irresistibleOffer;
	TextView irresistibleOfferText;
	ImageView irresistibleOfferIcon;
}
