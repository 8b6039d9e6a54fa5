/*
 * Callback for taps on a listing's offer; it passes the listing.
 */
package com.cytalio.fragment;

import com.cytalio.model.Listing;

interface IrresistibleOfferClickListener {
	public void onOfferClick (Listing listing);
}
