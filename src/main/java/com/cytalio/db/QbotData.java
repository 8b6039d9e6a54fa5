/*
 * Keeps a local SQLite copy of markets, listings, categories, rewards, the user, the device record
 * and key/value preferences, and answers the app's queries from it through one process-wide
 * instance. A single-thread scheduled executor runs Refresh at once and then every five minutes,
 * asking the API client for changed listings and markets and, once a user is known, that user's
 * loved, loyalty and redemption data; each success callback writes its part inside a transaction.
 * Server upserts rewrite only server-owned columns, while updateLoved, updateLoyalty and
 * updateRedemptions zero the local columns and reapply the server's lists. The same executor
 * delays GPS shutdown so that a quick startup request can cancel it.
 */
package com.cytalio.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.cytalio.api.QbotApiClient;
import com.cytalio.model.Category;
import com.cytalio.model.Device;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;
import com.cytalio.model.Reward;
import com.cytalio.model.RewardType;
import com.cytalio.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements LocationListener so that requestGpsStartup can register this object for GPS fixes,
 * which land in the location field.
 */
public class QbotData implements LocationListener {

    private static QbotData instance;

    /**
     * Synchronized, so concurrent first calls build a single object. Construction has side
     * effects: it opens the writable database and starts the five-minute refresh schedule. The
     * application context is stored rather than the caller's, so the long-lived singleton keeps no
     * reference to an Activity.
     */
    public static synchronized QbotData instance(Context context) {

        if (instance == null) {
            try {
                // The returned info is discarded. The call only checks that the app's own package
                // can be looked up, and a failure becomes an AssertionError.
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }

            // ANDROID_ID becomes the device id when loadDevice finds no stored device row.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            instance = new QbotData(context.getApplicationContext(), new DbHelper(context.getApplicationContext(), null), androidId);
        }
        return instance;
    }

    private final DbHelper helper;
    private final Context context;
    /**
     * One thread runs both the periodic Refresh and the delayed GPS shutdown tasks, so these never
     * run at the same time as each other.
     */
    private final ScheduledThreadPoolExecutor scheduledExecutor;
    private LocationManager locationManager;

    private String androidId;
    /**
     * Null until device() or setDevice runs; device() fills it from the devices table.
     */
    private Device device;
    /**
     * Refresh and the doUpdate methods read this field directly rather than through user(). It
     * stays null until user() or setUser runs, and member data is not fetched before then.
     */
    private User user;
    private SQLiteDatabase db;
    /**
     * Latest GPS fix, or the last known fix taken at startup. It is null before GPS has ever
     * started or when no earlier fix exists.
     */
    private Location location;
    /**
     * Read and written only while holding this object's monitor, by the two synchronized GPS
     * methods and the shutdown task.
     */
    private boolean gpsStarted = false;
    /**
     * The pending delayed shutdown, or null. requestGpsShutdown schedules it and requestGpsStartup
     * cancels and clears it.
     */
    private ScheduledFuture<?> gpsShutdownRequest;

    /**
     * The database is opened before the Refresh is scheduled, because the first run starts with
     * zero delay and writes through db at once. With a fixed rate of 300 seconds on one thread, a
     * run that takes longer only delays the next one; runs never overlap.
     */
    public QbotData(Context context, DbHelper helper, String androidId) {
        this.helper = helper;
        this.context = context.getApplicationContext();
        this.androidId = androidId;

        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        open();

        scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledExecutor.scheduleAtFixedRate(new Refresh(QbotApiClient.instance(context)), 0, 5 * 60, TimeUnit.SECONDS);

    }

    /**
     * Final because the constructor calls it, and a subclass override would run before the
     * subclass had initialised. After close(), every query fails until open() is called again.
     */
    public final void open() {
        this.db = helper.getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    /**
     * Returns null when no row has this id. Otherwise it builds the listing together with its
     * categories and rewards through cursorToListing.
     */
    public Listing listing(int id) {
        Cursor cursor = this.db.query("listings", LISTING_COLUMNS, "id = ?", new String[] { Integer.toString(id) }, null, null, null);
        cursor.moveToFirst();
        Listing listing = null;
        if (!cursor.isAfterLast()) {
            listing = cursorToListing(cursor);
        }
        cursor.close();
        return listing;
    }

    public List<Listing> loveListings() {
        // loved holds 1 or 0. Android stores the Boolean values written by updateLoved and
        // loveStatusForListing as those integers.
        Cursor cursor = this.db.query("listings", LISTING_COLUMNS, "loved = 1", null, null, null, "name ASC");
        List<Listing> listings = new ArrayList<Listing>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Listing listing = cursorToListing(cursor);
            listings.add(listing);
            cursor.moveToNext();
        }
        cursor.close();

        return listings;
    }

    /**
     * Returns one listing per group of listings that share a Loyalty reward, drawn from listings
     * with points. Example: A and B carry Loyalty reward 7 and C carries reward 9. Then rewardMap
     * is {7:[A,B], 9:[C]} and idMap is {A:[A,B], B:[A,B], C:[C]}. The result holds A with group
     * set and C without it. A listing with points but no Loyalty reward is read but never
     * returned. Result order follows HashMap iteration, not the name order of the query.
     */
    public List<Listing> loyaltyListings() {
        Cursor cursor = this.db.query("listings", LISTING_COLUMNS, "loyalty_points > 0", null, null, null, "name ASC");
        List<Listing> listings = new ArrayList<Listing>();

        cursor.moveToFirst();

        Map<Integer, List<Listing>> rewardMap = new HashMap<Integer, List<Listing>>();

        while (!cursor.isAfterLast()) {
            Listing listing = cursorToListing(cursor);
            listings.add(listing);
            cursor.moveToNext();

            for (Reward r : listing.rewards()) {
                if (r.rewardType() == RewardType.Loyalty) {
                    List<Listing> group = rewardMap.get(r.id());
                    if (group == null) {
                        group = new ArrayList<Listing>();
                        rewardMap.put(r.id(), group);
                    }
                    group.add(listing);
                }

            }
        }

        cursor.close();

        // Maps each listing id to the first reward group that contains it in iteration order.
        // Later groups holding the same listing are ignored.
        Map<Integer, List<Listing>> idMap = new HashMap<Integer, List<Listing>>();

        for (Map.Entry<Integer, List<Listing>> e : rewardMap.entrySet()) {
            for (Listing l : e.getValue()) {
                List<Listing> group = idMap.get(l.id());
                if (group == null) {
                    idMap.put(l.id(), e.getValue());
                }
            }
        }

        Map<Integer, Listing> grouped = new HashMap<Integer, Listing>();
        List<Listing> result = new ArrayList<Listing>();

        for (Map.Entry<Integer, List<Listing>> e : idMap.entrySet()) {
            // grouped holds every member of a group already emitted, so a group is added once even
            // though each of its members has an idMap entry. The group flag is true only when more
            // than one listing shares the reward.
            Listing g = grouped.get(e.getKey());
            if (g == null) {
                boolean isGroup = e.getValue().size() > 1;
                Listing l = e.getValue().get(0);
                l.setGroup(isGroup);
                result.add(l);

                for (Listing inner : e.getValue()) {
                    inner.setGroup(isGroup);
                    grouped.put(inner.id(), inner);
                }
            }
        }

        return result;
    }

    /**
     * Self-joins listing_rewards to find every listing that shares any reward with the given one,
     * including the listing itself when it has at least one reward. distinct removes repeats when
     * two listings share several rewards. The reward type is not filtered, and a listing with no
     * rewards gives an empty list.
     */
    public List<Listing> loyaltyGroupForListing(Listing listing) {
        Cursor cursor = db.rawQuery("SELECT distinct l.* FROM listings l inner join listing_rewards lr on l.id = lr.listing_id inner join listing_rewards lr2 on lr.reward_id = lr2.reward_id WHERE lr2.listing_id = ?", new String[] { Integer.toString(listing.id()) });
        List<Listing> listings = new ArrayList<Listing>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Listing l = cursorToListing(cursor);
            listings.add(l);
            cursor.moveToNext();
        }

        cursor.close();

        return listings;
    }

    public List<Listing> listingsForMarket(Market market, Category category) {
        // A null market returns Collections.emptyList(), which is immutable. Callers must not add
        // to the result.
        if (market == null) {
            return Collections.emptyList();
        }

        List<Listing> listings = new ArrayList<Listing>();

        Cursor cursor;

        // With a category, the join keeps only listings linked to it in listing_categories.
        // Without one, every listing of the market is returned. Both orders are by name.
        if (category != null) {
            cursor = db.rawQuery("SELECT l.* FROM listings l INNER JOIN listing_categories lc on l.id = lc.listing_id WHERE market_id = ? and lc.category_id = ? ORDER BY name ASC",
                             new String[] { Integer.toString(market.id()), Integer.toString(category.id()) });
        } else {
            cursor = this.db.rawQuery("SELECT l.* FROM listings l WHERE market_id = ? ORDER BY name ASC",
                       new String[] { Integer.toString(market.id())});
        }

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Listing listing = cursorToListing(cursor);
            listings.add(listing);
            cursor.moveToNext();
        }

        cursor.close();

        return listings;
    }

    public List<Market> markets() {
        // No ordering is given, so markets come back in whatever order SQLite returns them.
        Cursor cursor = this.db.query("markets", MARKET_COLUMNS, null, null, null, null, null);
        List<Market> markets = new ArrayList<Market>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Market market = cursorToMarket(cursor);
            markets.add(market);
            cursor.moveToNext();
        }
        cursor.close();

        return markets;
    }

    /**
     * Stores orderTotal as the listing's point count, replacing the old value rather than adding
     * to it. Only the local row changes.
     */
    public void processPoints(int listingId, int orderTotal) {
        ContentValues cv = new ContentValues();
        cv.put("loyalty_points", orderTotal);
        db.update("listings", cv, "id = ?", new String[] { Integer.toString(listingId) });
    }

    /**
     * Counts one use in memory and in the rewards table. For a Loyalty reward it also deducts
     * scansRequired from the listing's points, clamped at zero. Example: 12 points and 10 scans
     * required leave 2, while 8 points leave 0. The next updateRedemptions and updateLoyalty from
     * the server overwrite both values.
     */
    public void redeemReward(Reward reward, Listing listing) {
        reward.setNumUses(reward.numUses() + 1);
        this.db.execSQL("UPDATE rewards set num_uses = num_uses + 1 where id = ?", new String[] { Integer.toString(reward.id())});

        if (reward.rewardType() == RewardType.Loyalty) {
            int points = listing.loyaltyPoints() - reward.scansRequired();
            if (points < 0) {
                points = 0;
            }

            listing.setLoyaltyPoints(points);
            ContentValues cv = new ContentValues();
            cv.put("loyalty_points", points);
            this.db.update("listings", cv, "id = ?", new String[] { Integer.toString(listing.id()) });

        }

    }

    /**
     * Lists each category used by at least one listing of the market, with distinct removing
     * repeats. market must not be null, because its id is read directly.
     */
    public List<Category> categoriesForMarket(Market market) {
        Cursor cursor = db.rawQuery("SELECT distinct c.* FROM categories c INNER JOIN listing_categories cl ON c.id = cl.category_id INNER JOIN listings l on cl.listing_id = l.id WHERE l.market_id = ?", new String[] { Integer.toString(market.id()) });

        List<Category> categories = new ArrayList<Category>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Category category = cursorToCategory(cursor);
            categories.add(category);
            cursor.moveToNext();
        }
        cursor.close();

        return categories;
    }

    /**
     * The local flag changes before the API call and regardless of its outcome. Each refresh's
     * updateLoved then resets every flag to the server's list.
     */
    public void loveStatusForListing(Listing listing, boolean loved) {
        ContentValues cv = new ContentValues();
        cv.put("loved", loved);
        db.update("listings", cv, "id = ?", new String[] { Integer.toString(listing.id()) });
        QbotApiClient.instance(context).updateLoveStatusForMember(user, listing, loved);
    }

    /**
     * Scheduled by the constructor on the single executor thread, so every write it triggers
     * starts from that thread.
     */
    private class Refresh implements Runnable {

        private final QbotApiClient api;

        public Refresh(QbotApiClient api) {
            this.api = api;
        }

        @Override
        public void run() {
            // Catching Throwable keeps the schedule alive. With scheduleAtFixedRate, an exception
            // escaping run would cancel every later execution.
            try {
                // The requests run at once and their answers land in any order; rewriting a
                // listing row keeps its loved and loyalty_points columns, so no order matters.
                doUpdateListings();
                doUpdateMarkets();

                if (user != null) {
                    doUpdateLoveListings();
                    doUpdateLoyaltyListings();
                    doUpdateRedemptions();
                }
            } catch (Throwable t) {
                Log.e("Update", "Update error", t);
            }
        }
    }

    /**
     * Lazily loads the stored device, or creates one from the Android ID when none is stored.
     */
    public Device device() {
        if (device == null) {
            loadDevice();
        }

        return device;
    }

    /**
     * Saving also sends the device to the server when a user is cached.
     */
    public void setDevice(Device device) {
        this.device = device;
        saveDevice();
    }

    /**
     * Caches the first row of users; setUser keeps at most one row there. When the table is empty
     * it returns null and queries again on the next call. A birthdate that fails to parse is left
     * null rather than failing the load.
     */
    public User user() {
        if (this.user == null) {
            Cursor cursor = db.query("users", new String[] {"id", "email", "first_name", "last_name", "phone", "birthdate", "gender", "login_type" }, null , null, null, null, null );
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                // A fresh SimpleDateFormat per call, since instances of that class are not
                // thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                String birthDateString = cursor.getString(cursor.getColumnIndex("birthdate"));
                Date birthDate = null;
                if (birthDateString != null) {
                    try {
                        birthDate = sdf.parse(birthDateString);
                    } catch (ParseException e) {
                        // Don't care
                    }
                }

                String gender = cursor.getString(cursor.getColumnIndex("gender"));
                String loginType = cursor.getString(cursor.getColumnIndex("login_type"));

                this.user = new User(id, email, firstName, lastName, phone, birthDate, gender, loginType);
            }
            cursor.close();
        }

        return user;
    }

    /**
     * Replaces the stored user in a transaction, then registers the device and fetches the
     * member's loved, loyalty and redemption data right away. Without that fetch the data would
     * wait for the next Refresh, up to five minutes later.
     */
    public void setUser(User user) {
        this.user = user;

        this.db.beginTransaction();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            // Deleting first keeps the users table at one row, the one user() reads.
            db.execSQL("DELETE FROM users");
            ContentValues values = new ContentValues();
            values.put("id", user.id());
            values.put("email", user.email());
            values.put("first_name", user.firstName());
            values.put("last_name", user.lastName());
            values.put("phone", user.phone());
            // Without a birth date the column is left unset, and user() then returns a null birth
            // date.
            if (user.birthDate() != null) {
                String dateString = sdf.format(user.birthDate());
                values.put("birthdate", dateString);
            }
            values.put("gender", user.gender());
            values.put("login_type", user.loginType());

            db.insert("users", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The device may have been saved before any user existed, so the server hears of it now.
        setDevice(device());

        doUpdateLoveListings();
        doUpdateLoyaltyListings();
        doUpdateRedemptions();


    }

    /**
     * Inserting with CONFLICT_IGNORE and then updating adds new markets and rewrites name, state
     * and coordinates of existing ones. The preferred column is not among the values, so a city's
     * preferred flag survives a refresh. The transaction commits the whole list together or not at
     * all.
     */
    public void updateMarkets(List<Market> markets) {
        this.db.beginTransaction();
        try {
            for (Market market : markets) {
                ContentValues cv = new ContentValues();
                cv.put("id", market.id());
                cv.put("name", market.name());
                cv.put("state", market.state());
                cv.put("lat", market.latitude());
                cv.put("lon", market.longitude());

                db.insertWithOnConflict("markets", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                db.update("markets", cv, "id = ?", new String[] { Integer.toString(market.id()) });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts every listing of a batch in one transaction, so an exception rolls back the entire
     * batch. Each listing's category and reward links are deleted and reinserted from the server's
     * data. A category or reward the server no longer lists for a listing therefore loses its
     * link, while its own row stays.
     */
    public void updateListings(List<Listing> listings) {
        this.db.beginTransaction();
        try {
            for (Listing listing : listings) {
                ContentValues cv = new ContentValues();
                cv.put("id", listing.id());
                cv.put("market_id", listing.marketId());
                cv.put("name", listing.name());
                cv.put("phone", listing.phone());
                cv.put("address", listing.address());
                cv.put("city", listing.city());
                cv.put("state", listing.state());
                cv.put("zip", listing.zip());
                cv.put("latitude", listing.latitude());
                cv.put("longitude",  listing.longitude());
                cv.put("email", listing.email());
                cv.put("website", listing.website());
                cv.put("logo_url", listing.logoUrl());
                cv.put("keywords", listing.keywords());

                // Insert-then-update, as in updateMarkets, keeps the columns not set here, loved
                // and loyalty_points, which CONFLICT_REPLACE would reset to their defaults.
                db.insertWithOnConflict("listings", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                db.update("listings", cv, "id = ?", new String[] { Integer.toString(listing.id()) });

                db.delete("listing_categories", "listing_id = ?", new String[] { Integer.toString(listing.id())});
                for (Category c : listing.categories()) {
                    ContentValues final_cv = new ContentValues();
                    final_cv.put("id", c.id());
                    final_cv.put("name", c.name());
                    // CONFLICT_REPLACE is enough for categories because id and name are the only
                    // columns cursorToCategory reads.
                    db.insertWithOnConflict("categories", null, final_cv, SQLiteDatabase.CONFLICT_REPLACE);

                    ContentValues join_cv = new ContentValues();
                    join_cv.put("listing_id", listing.id());
                    join_cv.put("category_id", c.id());

                    db.insert("listing_categories", null, join_cv);
                }

                db.delete("listing_rewards", "listing_id = ?", new String[] { Integer.toString(listing.id()) });
                for (Reward r : listing.rewards()) {
                    ContentValues final_cv = new ContentValues();
                    final_cv.put("id", r.id());
                    // cursorToReward reads this back with RewardType.valueOf, so the stored text
                    // must be the constant's name.
                    final_cv.put("reward_type", r.rewardType().toString());
                    final_cv.put("title", r.title());
                    final_cv.put("title_emphasis", r.titleEmphasis());
                    final_cv.put("title_detail", r.titleDetail());
                    final_cv.put("description", r.description());
                    final_cv.put("terms", r.terms());
                    final_cv.put("scans_required", r.scansRequired());
                    final_cv.put("max_uses", r.maxUses());
                    final_cv.put("irresistible", r.irresistible());

                    // The same for rewards, whose num_uses is not set here.
                    db.insertWithOnConflict("rewards", null, final_cv, SQLiteDatabase.CONFLICT_IGNORE);
                    // A reward shared by several listings is rewritten once for each listing that
                    // carries it. The last write in the batch wins.
                    db.update("rewards", final_cv, "id = ?", new String[] { Integer.toString(r.id()) });

                    ContentValues join_cv = new ContentValues();
                    join_cv.put("listing_id", listing.id());
                    join_cv.put("reward_id", r.id());

                    db.insert("listing_rewards", null, join_cv);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An empty list returns before opening a transaction. Join rows are removed before the listing
     * row itself. Rows in rewards and categories are left in place because other listings may
     * still link to them.
     */
    public void removeListings(List<Integer> removedIds)
    {
        if(removedIds.size() == 0)
        {
            return;
        }
        this.db.beginTransaction();

        try {
            for (Integer id : removedIds) {
                db.delete("listing_rewards", "listing_id = ?", new String[] { id.toString() });
                db.delete("listing_categories", "listing_id = ?", new String[] { id.toString() });
                db.delete("listings", "id = ?", new String[] { id.toString() });


            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Clears every loved flag, then sets it on each listing the server returned. An empty list
     * leaves nothing loved. Ids with no local row update nothing. The transaction commits the
     * clear and the re-marking together.
     */
    public void updateLoved(List<Listing> listings) {
        this.db.beginTransaction();
        try {
            ContentValues clear = new ContentValues();
            clear.put("loved", false);
            db.update("listings", clear, null, null);

            for (Listing l : listings) {
                ContentValues cv = new ContentValues();
                cv.put("loved", true);
                db.update("listings", cv, "id = ?", new String[] { Integer.toString(l.id()) });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Resets all points to zero and then copies the server's count for each listed listing.
     * Example: if local A has 5 and B has 3 and the server returns only A with 7, the result is A
     * 7 and B 0.
     */
    public void updateLoyalty(List<Listing> listings) {
        this.db.beginTransaction();
        try {
            ContentValues clear = new ContentValues();
            clear.put("loyalty_points", 0);
            db.update("listings", clear, null, null);

            for (Listing l : listings) {
                ContentValues cv = new ContentValues();
                cv.put("loyalty_points", l.loyaltyPoints());
                db.update("listings", cv, "id = ?", new String[] { Integer.toString(l.id()) });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * The same clear-then-apply pattern for num_uses. Any reward missing from the server's list
     * goes back to zero uses, undoing local counts from redeemReward.
     */
    public void updateRedemptions(List<Reward> rewards) {
        this.db.beginTransaction();
        try {
            ContentValues clear = new ContentValues();
            clear.put("num_uses", 0);
            db.update("rewards", clear, null, null);

            for (Reward r : rewards) {
                ContentValues cv = new ContentValues();
                cv.put("num_uses", r.numUses());
                db.update("rewards", cv, "id = ?", new String[] {Integer.toString(r.id())});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void doUpdateMarkets() {
        QbotApiClient api = QbotApiClient.instance(context);

        // A failed request is ignored. The stored markets stay as they are until the next refresh.
        api.markets(new QbotApiClient.ApiCollectionResponse<Market>() {

            @Override
            public void success(List<Market> results) {
                updateMarkets(results);
            }

            @Override
            public void error(String reason) {

            }
        });
    }

    private void doUpdateListings() {
        QbotApiClient api = QbotApiClient.instance(context);
        System.out.println("refresh listings");
        // now is taken before the request, so changes made on the server while it runs fall after
        // the saved time and are fetched again next time. The saved time advances only on success,
        // so a failed refresh retries from the same point.
        final Date now = new Date();
        Date lastUpdate = updatedDate();
        Log.i("Updates", "Updated listings since: " + lastUpdate);
        api.updatedListings(lastUpdate, new QbotApiClient.ApiUpdatedListingsResponse() {
            @Override
            public void success(List<Listing> listings, List<Integer> remove) {
                updateListings(listings);
                removeListings(remove);
                Log.i("Updates", "Updated Listings");
                setUpdatedDate(now);
            }

            @Override
            public void error(String reason) {
                Log.e("Updates", reason);
            }
        });
    }

    private void doUpdateLoveListings() {
        QbotApiClient api = QbotApiClient.instance(context);
        // Passes the user field as it stands; Refresh and setUser call this only once that field
        // is set.
        api.loveForMember(user, new QbotApiClient.ApiCollectionResponse<Listing>() {
            @Override
            public void success(List<Listing> listings) {
                updateLoved(listings);
                Log.i("Updates", "Updated Loved Listings");
            }

            @Override
            public void error(String reason) {
                Log.e("Updates", reason);
            }
        });
    }

    private void doUpdateLoyaltyListings() {
        QbotApiClient api = QbotApiClient.instance(context);
        api.loyaltyForMember(user, new QbotApiClient.ApiCollectionResponse<Listing>() {
            @Override
            public void success(List<Listing> listings) {
                updateLoyalty(listings);
                Log.i("Updates", "Updated Loyalty");
            }

            @Override
            public void error(String reason) {
                Log.e("Updates", reason);
            }
        });
    }

    private void doUpdateRedemptions() {
        QbotApiClient api = QbotApiClient.instance(context);
        api.redemptionsForMember(user, new QbotApiClient.ApiRedemptionsResponse() {
            @Override
            public void success(List<Reward> rewards) {
                updateRedemptions(rewards);
                Log.i("Updates", "Updated Redemptions");

            }

            @Override
            public void error(String reason) {
                Log.e("Updates", reason);
            }
        });
    }

    /**
     * Returns null when the key has no row, and also when the stored value is null.
     */
    public String preference(String key) {
        Cursor cursor = db.query("preferences", new String[] { "value" }, "key = ?" , new String[] { key }, null, null, null);
        cursor.moveToFirst();
        String result = null;
        if (!cursor.isAfterLast()) {
            result = cursor.getString(cursor.getColumnIndex("value"));
        }

        cursor.close();
        return result;
    }

    public void setPreference(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // With CONFLICT_REPLACE, a row that conflicts on a unique column is deleted and the new
        // row takes its place.
        db.insertWithOnConflict("preferences", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The quoted T and Z are literal characters. No time zone is set on the formats built from
     * this pattern, so they format and parse in the device's default zone.
     */
    public static final String LAST_UPDATE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * A missing or unparseable value gives new Date(0), the epoch. The next refresh then asks for
     * listings updated since the epoch.
     */
    public Date updatedDate() {
        String dateString = preference("update_date");
        Date date = null;
        if (dateString != null) {
            SimpleDateFormat format = new SimpleDateFormat(LAST_UPDATE_DATE_FORMAT);
            try {
                date = format.parse(dateString);
            } catch (ParseException e) {
                date = new Date(0);
            }
        } else {
            date = new Date(0);
        }

        return date;
    }

    /**
     * Returns null when no market has this id. The fields are read the same way as in
     * cursorToMarket.
     */
    public Market marketById(int marketId) {
        Cursor cursor = this.db.query("markets", MARKET_COLUMNS, "id = ?", new String[] { Integer.toString(marketId) }, null, null, null);
        cursor.moveToFirst();

        Market result = null;
        if (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lon = cursor.getDouble(cursor.getColumnIndex("lon"));

            result = new Market(id, name, state, lat, lon);
        }

        cursor.close();

        return result;
    }

    public List<Market> preferredCities() {

        List<Market> preferred = new ArrayList<Market>();

        // preferred is 1 only for the markets last passed to setPreferredCities.
        Cursor cursor = this.db.query("markets", MARKET_COLUMNS, "preferred = 1", null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Market market = cursorToMarket(cursor);
            preferred.add(market);
            cursor.moveToNext();
        }

        cursor.close();

        return preferred;
    }

    /**
     * Clears the flag on every market, then writes each given market as a full row with preferred
     * set to 1. An empty list leaves no preferred city. These writes run without a transaction, so
     * a failure midway can leave the flags partly applied.
     */
    public void setPreferredCities(List<Market> preferredCities) {
        ContentValues cv = new ContentValues();
        cv.put("preferred", 0);

        db.update("markets", cv, null, null);

        for (Market m : preferredCities) {
            ContentValues row = new ContentValues();
            row.put("id", m.id());
            row.put("name", m.name());
            row.put("state", m.state());
            row.put("lat", m.latitude());
            row.put("lon", m.longitude());
            row.put("preferred", 1);

            db.insertWithOnConflict("markets", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public Market selectedMarket() {
        String selectedMarketId = this.preference("selected_market");

        Market selectedMarket = null;
        // A stored selection wins, even when marketById finds no such row and returns null. The
        // preferred-city fallback is used only when no selection was ever stored. The value parses
        // because setSelectedMarket stores it with Integer.toString.
        if (selectedMarketId != null) {
            int marketId = Integer.parseInt(selectedMarketId);
            selectedMarket = this.marketById(marketId);
        } else {
            // Fall back to the first preferred city.
            List<Market> preferredCities = this.preferredCities();
            if (preferredCities.size() > 0) {
                // preferredCities has no ordering, so the first preferred city is whichever row
                // SQLite returns first.
                selectedMarket = preferredCities.get(0);
            }
        }

        return selectedMarket;
    }

    public void setSelectedMarket(Market market) {
        // A null market is ignored, so the previous selection remains.
        if (market != null) {
            this.setPreference("selected_market", Integer.toString(market.id()));
        }
    }

    public void setUpdatedDate(Date date) {
        setPreference("update_date", new SimpleDateFormat(LAST_UPDATE_DATE_FORMAT).format(date));
    }

    /**
     * Reads the first devices row. When there is none, it stores a device with the Android ID and
     * no token. That save also sends the device to the server if a user is cached.
     */
    public void loadDevice() {
        Cursor cursor = this.db.query("devices", new String[] {"qbot_device_id", "apns_token" }, null, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            String deviceId = cursor.getString(cursor.getColumnIndex("qbot_device_id"));
            String apnsToken = cursor.getString(cursor.getColumnIndex("apns_token"));
            device = new Device(deviceId, apnsToken);
        }

        cursor.close();

        if (device == null) {
            // No stored device yet; use the Android ID and store it.
            device = new Device(androidId, null);
            saveDevice();
        }
    }

    /**
     * Does nothing while device is null. The local write happens before and independently of the
     * server update.
     */
    public void saveDevice() {
        if (device != null) {
            ContentValues row = new ContentValues();
            row.put("qbot_device_id", device.deviceId());
            row.put("apns_token", device.token());
            db.insertWithOnConflict("devices", null, row, SQLiteDatabase.CONFLICT_REPLACE);

            if (user != null) {
                QbotApiClient.instance(context).updateDeviceForUser(user, device);
            }
        }
    }

    /**
     * Runs two extra queries for each listing, one for categories and one for rewards. Loading N
     * listings therefore costs 2N further queries. Points are applied through setLoyaltyPoints
     * after construction, in place of the 0 passed to the constructor.
     */
    private Listing cursorToListing(Cursor cursor) {
        int listingId = cursor.getInt(cursor.getColumnIndex("id"));
        int marketId = cursor.getInt(cursor.getColumnIndex("market_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String state = cursor.getString(cursor.getColumnIndex("state"));
        String zip = cursor.getString(cursor.getColumnIndex("zip"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String website = cursor.getString(cursor.getColumnIndex("website"));
        String logoUrl = cursor.getString(cursor.getColumnIndex("logo_url"));
        String keywords = cursor.getString(cursor.getColumnIndex("keywords"));
        int loyaltyPoints = cursor.getInt(cursor.getColumnIndex("loyalty_points"));

        // Any value other than 1, including a null column read as 0, counts as not loved.
        boolean loved = cursor.getInt(cursor.getColumnIndex("loved")) == 1;

        List<Category> categories = new ArrayList<Category>();
        Cursor categoryCursor = this.db.rawQuery("SELECT c.* FROM categories c INNER JOIN listing_categories cl ON c.id = cl.category_id WHERE cl.listing_id = ?",
                   new String[] { Integer.toString(listingId) });
        categoryCursor.moveToFirst();

        while (!categoryCursor.isAfterLast()) {
            Category category = cursorToCategory(categoryCursor);
            categories.add(category);
            categoryCursor.moveToNext();
        }

        categoryCursor.close();

        List<Reward> rewards = new ArrayList<Reward>();
        Cursor rewardCursor = this.db.rawQuery("SELECT r.* FROM rewards r INNER JOIN listing_rewards lr on r.id = lr.reward_id WHERE lr.listing_id = ?",
                   new String[] { Integer.toString(listingId) });
        rewardCursor.moveToFirst();

        while (!rewardCursor.isAfterLast()) {
            Reward reward = cursorToReward(rewardCursor);
            rewards.add(reward);
            rewardCursor.moveToNext();
        }

        rewardCursor.close();

        Listing listing = new Listing(listingId, marketId, name, phone, address, city, state, zip, latitude, longitude, email, website, logoUrl, 0, keywords, rewards, categories);
        listing.setLoved(loved);
        listing.setLoyaltyPoints(loyaltyPoints);
        return listing;
    }

    private Reward cursorToReward(Cursor cursor) {
        int rId = cursor.getInt(cursor.getColumnIndex("id"));
        // valueOf throws IllegalArgumentException for text that names no RewardType constant.
        RewardType rewardType = RewardType.valueOf(cursor.getString(cursor.getColumnIndex("reward_type")));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String titleEmphasis = cursor.getString(cursor.getColumnIndex("title_emphasis"));
        String titleDetail = cursor.getString(cursor.getColumnIndex("title_detail"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String terms = cursor.getString(cursor.getColumnIndex("terms"));
        int scansRequired = cursor.getInt(cursor.getColumnIndex("scans_required"));
        int maxUses = cursor.getInt(cursor.getColumnIndex("max_uses"));
        boolean irresistible = cursor.getInt(cursor.getColumnIndex("irresistible")) == 1;
        int numUses = cursor.getInt(cursor.getColumnIndex("num_uses"));

        return new Reward(rId, rewardType, title, titleEmphasis, titleDetail, description, terms, scansRequired, maxUses, numUses, irresistible);
    }

    private Market cursorToMarket(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String state = cursor.getString(cursor.getColumnIndex("state"));
        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        double lon = cursor.getDouble(cursor.getColumnIndex("lon"));

        return new Market(id, name, state, lat, lon);
    }

    private Category cursorToCategory(Cursor cursor) {
        // Reads by position, so it needs id and name as the first two result columns. Both callers
        // select c.* from categories.
        int id = cursor.getInt(0);
        String name = cursor.getString(1);

        return new Category(id, name);
    }

    /**
     * May be null before GPS starts or when no fix has arrived.
     */
    public Location location() {
        return location;
    }


    /**
     * Must name every column cursorToListing reads. getColumnIndex returns -1 for a column missing
     * from the query, and reading that index fails.
     */
    public static final String[] LISTING_COLUMNS = new String[] { "id",
        "market_id",
        "name",
        "phone",
        "address",
        "city",
        "state",
        "zip",
        "latitude",
        "longitude",
        "email",
        "website",
        "logo_url",
        "keywords",
        "loyalty_points",
        "loved" };

    /**
     * preferred is selected but not read by cursorToMarket. Market objects therefore carry no
     * preferred flag.
     */
    public static final String[] MARKET_COLUMNS = new String[] { "id",
        "name",
        "state",
        "lat",
        "lon",
        "preferred" };

    /**
     * Each fix replaces the previous one, whatever its accuracy.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("QBOT.DATA", "location: " + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAccuracy());
        this.location = location;
    }

    /**
     * Reports whether the GPS provider is enabled in system settings, independent of whether
     * updates are running here.
     */
    public boolean gpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Does nothing when GPS is not running or a shutdown is already pending. The task takes the
     * same monitor as the synchronized methods before stopping updates. Its future stays in the
     * field after it runs until the next requestGpsStartup clears it.
     */
    public synchronized void requestGpsShutdown() {
        if (gpsStarted && this.gpsShutdownRequest == null) {
            // Shutdown waits five seconds, so a startup request arriving soon after can cancel it
            // and GPS keeps running instead of stopping and restarting. One is pending at a time,
            // the one that a startup request cancels.
            this.gpsShutdownRequest = scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (QbotData.this) {
                        locationManager.removeUpdates(QbotData.this);
                        gpsStarted = false;

                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Clears any pending shutdown first, so a start soon after a stop request keeps the existing
     * registration. It registers only when GPS is not already running.
     */
    public synchronized void requestGpsStartup() {
        if (this.gpsShutdownRequest != null) {
            this.gpsShutdownRequest.cancel(false);
            this.gpsShutdownRequest = null;
        }

        if (!gpsStarted) {
            gpsStarted = true;
            // A minimum time and distance of 0 ask for every fix the provider produces. The call
            // needs location permission, and Android throws SecurityException without it.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

            // Seeds location with the provider's last known fix. This may be null, and it replaces
            // any earlier value.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * The status and provider callbacks only log. They change neither gpsStarted nor location.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("QBOT.DATA", "status changed");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("QBOT.DATA", "provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("QBOT.DATA", "provider disabled: " + provider);
    }


}
