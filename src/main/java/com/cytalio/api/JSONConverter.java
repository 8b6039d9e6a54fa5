/*
 * Turns JSON arrays returned by the API into model lists: listings with their nested rewards and
 * categories, and markets. Each element is read field by field with strict getters, so a missing
 * or mistyped required key fails the whole conversion rather than skipping one element. The two
 * public entry points differ in how they fail: listing parsing rethrows as an unchecked exception,
 * while market parsing declares JSONException to its caller.
 */
package com.cytalio.api;

import com.cytalio.model.Category;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;
import com.cytalio.model.Reward;
import com.cytalio.model.RewardType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONConverter {

	/**
	 * Returns listings in array order. An empty array yields an empty list. Any bad element aborts
	 * the call, so no partial list is returned.
	 */
	static List<Listing> extractListings(final JSONArray jsonArray){
		List<Listing> listings=new ArrayList<Listing>();
		try{
			int len=jsonArray.length();
	
			for(int i=0;i<len;i++){
				JSONObject listingJson=jsonArray.getJSONObject(i);
				int id=listingJson.getInt("id");
				String name=listingJson.getString("name");
				int marketId=listingJson.getInt("market_id");
				String phone=listingJson.getString("phone");
				String address=listingJson.getString("address");
				String city=listingJson.getString("city");
				String state=listingJson.getString("state");
				String zip=listingJson.getString("zip");
				double lat=listingJson.getDouble("lat");
				double lon=listingJson.getDouble("lon");
				String email=listingJson.getString("email");
				String website=listingJson.getString("website");
				String logo=listingJson.getString("logo");
				String keywords=listingJson.getString("keywords");
				
				// "points" is the only optional listing key; when it is absent the listing keeps 0
				// loyalty points.
				int points=0;
				if(listingJson.has("points")){
					points=listingJson.getInt("points");
				}
				
				List<Reward> rewards=new ArrayList<Reward>();
				// "rewards" and "categories" must be present as arrays, though either may be
				// empty.
				JSONArray rewardsJson=listingJson.getJSONArray("rewards");
				int rLen=rewardsJson.length();
				for(int r=0;r<rLen;r++){
					JSONObject json=rewardsJson.getJSONObject(r);
					Reward reward=extractReward(json);
					rewards.add(reward);
				}
	
				List<Category> categories=new ArrayList<Category>();
				JSONArray categoriesJson=listingJson.getJSONArray("categories");
				int cLen=categoriesJson.length();
				for(int c=0;c<cLen;c++){
					JSONObject json=categoriesJson.getJSONObject(c);
					int cId=json.getInt("id");
					String cName=json.getString("name");
					Category category=new Category(cId,cName);
					categories.add(category);
				}
				
				// The value 0.0 after logo is a constant here, not read from the JSON, and the
				// points are applied afterwards through the setter.
				Listing listing=new Listing(id,marketId,name,phone,address,city,state,zip,
						lat,lon,email,website,logo,0.0,keywords,rewards,categories);
				listing.setLoyaltyPoints(points);
				
				listings.add(listing);
			}
		}catch(JSONException e){
			// Wrapping lets callers skip a checked exception, but any JSON error still ends the
			// call.
			throw new RuntimeException(e);
		}
		
		return listings;
	}
	
	private static Reward extractReward(final JSONObject json) throws JSONException{
		int rId=json.getInt("id");
		String typeStr=json.getString("type");
		// valueOf needs the exact constant name, for example matching case. An unknown type throws
		// IllegalArgumentException, which the catch in extractListings does not handle.
		RewardType type=RewardType.valueOf(typeStr);
		boolean irresistible=json.getBoolean("irresistible");
		String title=json.getString("title");
		String titleEmphasis=json.getString("title_emphasis");
		String titleDetail=json.getString("title_detail");
		String description=json.getString("description");
		String terms=json.getString("terms");
		int scansRequired=json.getInt("scans_required");
		int maxUses=json.getInt("max_uses");
		
		// The 0 before irresistible is a constant, not a value taken from the JSON.
		return new Reward(rId,type,title,titleEmphasis,titleDetail,
				description,terms,scansRequired,maxUses,0,irresistible);
	}

	/**
	 * Unlike extractListings, this method lets JSONException propagate to the caller unwrapped.
	 */
	static List<Market> extractMarkets(final JSONArray jsonArray) throws JSONException{
		List<Market> markets=new ArrayList<Market>();
		int len=jsonArray.length();

		for(int i=0;i<len;i++){
			JSONObject marketJson=jsonArray.getJSONObject(i);
			int id=marketJson.getInt("id");
			String name=marketJson.getString("name");
			String state=marketJson.getString("state");
			double lat=marketJson.getDouble("lat");
			double lon=marketJson.getDouble("lon");
			Market market=new Market(id,name,state,lat,lon);
			markets.add(market);
		}
		
		return markets;
	}

}
