package com.cytalio.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytalio.db.QbotData;
import com.cytalio.model.Market;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored markets by name. A tap finishes with RESULT_OK and the Market as the
 * "com.cytalio.market" extra; Back finishes without a result.
 */
public class ChooseMarketActivity extends ListActivity {

	private List<Market> markets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		markets = QbotData.instance(this).markets();
		List<String> names = new ArrayList<String>();
		for (Market market : markets) {
			names.add(market.name());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		result.putExtra("com.cytalio.market", markets.get(position));
		setResult(RESULT_OK, result);
		finish();
	}
}
