/*
 * Loads listings on a background thread for a market and an optional category held in its own
 * fields; both are null until set.
 */
package com.cytalio.fragment;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.cytalio.db.QbotData;
import com.cytalio.model.Category;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;

import java.util.List;

class HomeLoader extends AsyncTaskLoader<List<Listing>> {
	private final QbotData data;
	private Market market;
	private Category category;

	public HomeLoader(QbotData data, Context context) {
		super(context);

		this.data = data;

		// default market
		market = null;
		category = null;
	}
	
	Market market() {
		return market;
	}
	
	void setMarket(Market market) {
		this.market = market;
	}
	
	Category category() {
		return category;
	}
	
	void setCategory(Category category) {
		this.category = category;
	}

	@Override
	public List<Listing> loadInBackground() {
		// Reads the fields as they are when the load runs, so set them before the load starts.
		return data.listingsForMarket(market, category);
	}

	@Override
	protected void onStartLoading() {
		// Forces a fresh load each time loading starts, so every start reruns the query instead of
		// reusing earlier results.
		forceLoad();
		super.onStartLoading();
	}
}
