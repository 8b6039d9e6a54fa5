/*
 * Wraps one asynchronous HTTP client to call a JSON backend for markets, listings, members,
 * messages and rewards. Each public method builds a relative path, often from a user, listing or
 * reward id, and may serialize a JSON body. It then sends a GET or POST through the private get
 * and post helpers, which prefix the base URL. When the response arrives, an anonymous handler
 * parses the JSON into model objects and passes them to the caller's callback. Several calls pass
 * handlers with no overrides and ignore the outcome. One shared instance, created lazily by
 * instance(Context), owns the client and its default user agent and device-id header.
 */
package com.cytalio.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cytalio.model.Category;
import com.cytalio.model.Device;
import com.cytalio.model.Listing;
import com.cytalio.model.Market;
import com.cytalio.model.QBOTMessage;
import com.cytalio.model.Reward;
import com.cytalio.model.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience wrapper for making API requests to the backend services.
 */
public class QbotApiClient {
    /**
     * getAbsoluteUrl appends relative paths straight after this value, so it must keep its
     * trailing slash.
     */
    private static final String BASE_URL = "https://api.loyalty-app.example/API_PATH_PLACEHOLDER/";

    /**
     * One client serves every request, so the default headers and user agent set in the
     * constructor go out with all later gets and posts.
     */
    private final AsyncHttpClient client;
    /**
     * The same value is also registered as the QBOT-Device-Id default header below.
     */
    private final String androidId;

    /**
     * Created on the first call to instance() and then reused; access goes through that
     * synchronized method.
     */
    private static QbotApiClient instance;

    /**
     * Private, so the only way to build a client is instance(), which derives both arguments from
     * the Context.
     */
    private QbotApiClient(String userAgent, String androidId) {
        // The anonymous subclass changes only the HttpContext handed to each request and otherwise
        // keeps the library's request handling.
        this.client = new AsyncHttpClient() {
            @Override
            protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                    String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
                // HttpClient keeps each request's connection in the context, so requests that run at
                // the same time each get their own, over the shared one.
                super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };

        // The agent string comes from instance(); for example, versionName "1.2", release "4.4"
        // and model "X1" give "QBOT/1.2 Android/4.4 X1".
        client.setUserAgent(userAgent);

        this.androidId = androidId;
        // A default header, so every request from this client carries the device id without each
        // method adding it.
        client.addHeader("QBOT-Device-Id", androidId);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two clients. Only the
     * first call's Context is used; later calls ignore the argument and return the stored
     * instance.
     */
    public static synchronized QbotApiClient instance(Context context) {
        if (instance == null) {
            PackageInfo pInfo;
            try {
                // Looks up the running app's own package, so the lookup is expected to succeed; a
                // NameNotFoundException is turned into an AssertionError instead of being handled.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
            // ANDROID_ID from secure settings, later sent as the device-id header.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            String version = pInfo.versionName;
            String userAgent = "QBOT/" + version + " Android/" + Build.VERSION.RELEASE + " " + Build.MODEL;

            instance = new QbotApiClient(userAgent, androidId);
        }

        return instance;
    }

    /**
     * GETs "markets" and expects a JSON array, since only the array form of onSuccess is
     * overridden. If parsing throws JSONException, the stack trace is printed and the callback
     * gets no call. Failures go to the library's default handling, so response.error is not called
     * here.
     */
    public void markets(final ApiCollectionResponse<Market> response) {
        get("markets", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                try {
                    List<Market> markets = JSONConverter.extractMarkets(json);
                    response.success(markets);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * GETs "categories" and builds one Category per array element from its "id" and "name".
     */
    public void categories(final ApiCollectionResponse<Category> response) {
        get("categories", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                List<Category> categories = new ArrayList<Category>();

                try {
                    int len = json.length();
                    for (int i = 0; i < len; ++i) {
                        // A missing key or a non-object element throws JSONException, which is
                        // rethrown below, so a partial list is never delivered.
                        JSONObject o = json.getJSONObject(i);

                        int id = o.getInt("id");
                        String name = o.getString("name");

                        Category category = new Category(id, name);
                        categories.add(category);
                    }

                    response.success(categories);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
            }
        });
    }

    /**
     * Path embeds the member id; for example, user id 42 gives "members/42/vip". The array of
     * listings is converted by JSONConverter.extractListings and handed over as is.
     */
    public void loveForMember(User user, final ApiCollectionResponse<Listing> response) {
        String url = "members/" + user.id() + "/vip";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                List<Listing> listings = JSONConverter.extractListings(json);

                response.success(listings);
            }
        });
    }

    /**
     * Same shape as loveForMember but for the "loyalty" sub-path, for example
     * "members/42/loyalty".
     */
    public void loyaltyForMember(User user, final ApiCollectionResponse<Listing> response) {
        String url = "members/" + user.id() + "/loyalty";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                List<Listing> listings = JSONConverter.extractListings(json);

                response.success(listings);
            }
        });
    }

    /**
     * Expects a JSON object whose keys are reward ids and whose values are use counts. For
     * example, {"7": 2} yields Reward.rewardWithUses(7, 2). The list order follows the JSONObject
     * key iteration.
     */
    public void redemptionsForMember(User user, final ApiRedemptionsResponse response) {
        String url = "members/" + user.id() + "/redemptions";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                List<Reward> rewards = new ArrayList<Reward>();

                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    try {
                        // Keys are strings, so the id is parsed with Integer.parseInt. A
                        // non-numeric key throws NumberFormatException, which this catch does not
                        // cover.
                        String rewardId = (String) keys.next();
                        int uses = json.getInt(rewardId);

                        Reward reward = Reward.rewardWithUses(Integer.parseInt(rewardId), uses);
                        rewards.add(reward);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                response.success(rewards);
            }
        });
    }

    /**
     * Reads the "savings" number, the "level" and "level_code" strings and the "next" array of
     * strings, and passes all four to the callback in one call.
     */
    public void savingsForMember(User user, final ApiSavingsResponse response) {
        String url = "members/" + user.id() + "/savings";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    double savings = json.getDouble("savings");
                    String level = json.getString("level");
                    String levelCode = json.getString("level_code");

                    JSONArray jsonNextLevels = json.getJSONArray("next");
                    List<String> nextLevels = new ArrayList<String>();
                    int levelCount = jsonNextLevels.length();
                    for (int i = 0; i < levelCount; ++i) {
                        // Keeps the server's order of next levels; an empty "next" array gives an
                        // empty list.
                        String nextLevel = jsonNextLevels.getString(i);
                        nextLevels.add(nextLevel);
                    }

                    response.success(savings, level, levelCode, nextLevels);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Asks for listings changed since a point in time. The callback gets the updated listings and
     * the integers in the "removed" array.
     */
    public void updatedListings(Date date, final ApiUpdatedListingsResponse response) {
        // The pattern turns the date into four path segments, year/month/day/hour, in the device's
        // default time zone. Minutes are dropped, so every time within the same hour maps to the
        // same URL, for example ".../updates-since/yyyy/MM/dd/14".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH");
        final String formattedDate = formatter.format(date);
        String url = "listings/updates-since/" + formattedDate;

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {

                    List<Integer> removed = new ArrayList<Integer>();

                    // Both "removed" and "updates" must be present; a missing one throws
                    // JSONException, rethrown as RuntimeException, and nothing reaches the
                    // callback.
                    JSONArray removedJson = json.getJSONArray("removed");
                    int removedLen = removedJson.length();
                    for (int i = 0; i < removedLen; ++i) {
                        removed.add(removedJson.getInt(i));
                    }

                    JSONArray jsonArray = json.getJSONArray("updates");
                    List<Listing> listings = JSONConverter.extractListings(jsonArray);
                    response.success(listings, removed);

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            protected void handleMessage(Message message) {
                super.handleMessage(message);
            }

            @Override
            protected void handleFailureMessage(Throwable throwable, String s) {
                super.handleFailureMessage(throwable, s);
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject jsonObject) {
                super.onFailure(throwable, jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable, JSONArray jsonArray) {
                super.onFailure(throwable, jsonArray);
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
            }
        });
    }

    /**
     * Posts email, password and the chosen market's id to "auth/new_user". preferredCity must be
     * non-null because its id is read while building the body. The formatter is shared with the
     * success handler to parse the returned birth date.
     */
    public void createAccount(String email, String password, Market preferredCity, final ApiUserResponse response) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        JSONObject params = new JSONObject();
        StringEntity entity;
        try {
            params.put("email", email);
            params.put("password", password);
            params.put("preferred_city", preferredCity.id());

            // The JSON text becomes the request body; the checked exceptions from building it are
            // wrapped as unchecked ones.
            entity = new StringEntity(params.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        post("auth/new_user", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int id = json.getInt("id");
                    String firstName = json.getString("first_name");
                    String lastName = json.getString("last_name");
                    String email = json.getString("email");
                    String phone = json.getString("phone");
                    String birthDateStr = json.getString("birthdate");
                    // An empty "birthdate" becomes a null Date. Any other value must match
                    // yyyy-MM-dd, for example "1990-04-12", or the ParseException is rethrown.
                    Date date = (birthDateStr == null || birthDateStr.length() == 0) ? null : format.parse(birthDateStr);
                    String gender = json.getString("gender");

                    // Accounts made or logged in through email and password are tagged with the
                    // login type "password".
                    User u = new User(id, email, firstName, lastName, phone, date, gender, "password");

                    // The reply also carries the member's preferred cities, converted to Market
                    // objects for the callback.
                    List<Market> preferredCities = JSONConverter.extractMarkets(json.getJSONArray("preferred_cities"));

                    response.success(u, preferredCities);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            // Only the JSONObject failure variant is overridden, so a failure whose body parses as
            // an object reaches response.error. If that object has a "message" it replaces the
            // generic text; otherwise the generic text is used.
            @Override
            public void onFailure(Throwable throwable, JSONObject json) {
                String message = "An error occurred.  Please try again later.";

                if (json.has("message")) {
                    try {
                        message = json.getString("message");
                    } catch (JSONException e) {
                        // A "message" that cannot be read as a string is logged, and the generic
                        // text is still reported.
                        Log.e("API", "Could not decode error response", e);
                    }
                }

                response.error(message);
            }
        });
    }

    /**
     * Logs in by posting email and password to "auth/login". Success and failure are handled
     * exactly as in createAccount, including the "password" login type.
     */
    public void authenticateUser(String email, String password, final ApiUserResponse response) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        JSONObject params = new JSONObject();
        StringEntity entity;
        try {
            params.put("email", email);
            params.put("password", password);

            entity = new StringEntity(params.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        post("auth/login", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int id = json.getInt("id");
                    String firstName = json.getString("first_name");
                    String lastName = json.getString("last_name");
                    String email = json.getString("email");
                    String phone = json.getString("phone");
                    String birthDateStr = json.getString("birthdate");
                    Date date = (birthDateStr == null || birthDateStr.length() == 0) ? null : format.parse(birthDateStr);
                    String gender = json.getString("gender");

                    User u = new User(id, email, firstName, lastName, phone, date, gender, "password");

                    List<Market> preferredCities = JSONConverter.extractMarkets(json.getJSONArray("preferred_cities"));

                    response.success(u, preferredCities);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject json) {
                String message = "An error occurred.  Please try again later.";

                if (json.has("message")) {
                    try {
                        message = json.getString("message");
                    } catch (JSONException e) {
                        Log.e("API", "Could not decode error response", e);
                    }
                }

                response.error(message);
            }
        });
    }

    /**
     * Posts the user's profile fields plus a device id to "auth/email" and returns the server's
     * view of the user. Note the outgoing key is "birth_date", while the reply is read from
     * "birthdate".
     */
    public void authenticateUser(User user, String deviceId, final ApiUserResponse response) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        JSONObject params = new JSONObject();
        StringEntity entity;
        try {
            params.put("email", user.email());
            params.put("first_name", user.firstName());
            params.put("last_name", user.lastName());
            params.put("phone", user.phone());
            // With no birth date the value is null, and JSONObject.put with a null value leaves
            // the key out of the body entirely.
            params.put("birth_date", user.birthDate() != null ? format.format(user.birthDate()) : null);
            params.put("gender", user.gender());
            params.put("device_id", deviceId);

            entity = new StringEntity(params.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }


        post("auth/email", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int id = json.getInt("id");
                    String firstName = json.getString("first_name");
                    String lastName = json.getString("last_name");
                    String email = json.getString("email");
                    String phone = json.getString("phone");
                    String birthDateStr = json.getString("birthdate");
                    Date date = (birthDateStr == null || birthDateStr.length() == 0) ? null : format.parse(birthDateStr);
                    String gender = json.getString("gender");

                    // Unlike the two password flows, users returned here get a different
                    // login-type string, which updateUser later carries forward.
                    User u = new User(id, email, firstName, lastName, phone, date, gender, "facebook");

                    List<Market> preferredCities = JSONConverter.extractMarkets(json.getJSONArray("preferred_cities"));

                    response.success(u, preferredCities);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject json) {
                String message = "An error occurred.  Please try again later.";

                if (json.has("message")) {
                    try {
                        message = json.getString("message");
                    } catch (JSONException e) {
                        Log.e("API", "Could not decode error response", e);
                    }
                }

                response.error(message);
            }
        });
    }

    /**
     * GETs "listings/{id}/profile" and passes the "profile" string to the callback unchanged.
     */
    public void profileForListing(Listing listing, final ApiListingProfileResponse response) {
        String url = "listings/" + listing.id() + "/profile";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    String profile = json.getString("profile");

                    response.success(profile);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Posts the scanned code with the device's latitude, longitude and accuracy to the member's
     * "scanpoint" path. On success the reply's "listing_id" and "points" go to the callback.
     */
    public void attemptScanForUser(User user, String code, double latitude, double longitude, double accuracy,
                                   final ApiAttemptScanResponse response) {
        JSONObject params = new JSONObject();
        StringEntity entity;
        try {
            params.put("code", code);
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("accuracy", accuracy);

            entity = new StringEntity(params.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String url = "members/" + user.id() + "/scanpoint";

        post(url, entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int listingId = json.getInt("listing_id");
                    int points = json.getInt("points");

                    response.success(listingId, points);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            // As in the auth calls, a failure body that is a JSON object reaches response.error.
            // Here, though, an unreadable "message" is rethrown instead of logged.
            @Override
            public void onFailure(Throwable throwable, JSONObject json) {
                String message = "An error occurred.  Please try again later";

                if (json.has("message")) {
                    try {
                        message = json.getString("message");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                response.error(message);
            }
        });
    }

    /**
     * Sends a GET to a path nesting member, listing and reward ids; for example, user 3, listing
     * 10 and reward 5 give "members/3/listings/10/rewards/5/redeem".
     */
    public void redeemReward(Reward reward, Listing listing, User user, final ApiBooleanResponse response) {
        String url = "members/" + user.id() + "/listings/" + listing.id() + "/rewards/" + reward.id() + "/redeem";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // Any JSON-object success body counts as a redemption; its contents are not read.
                response.success(true);
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject json) {
                String message = "An error occurred.  Please try again later";

                if (json.has("message")) {
                    try {
                        message = json.getString("message");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                response.error(message);
            }
        });
    }

    /**
     * Fire-and-forget: posts {"member_id": id} to the listing's "viewed" path. The handler
     * overrides nothing, so neither success nor failure reaches the caller.
     */
    public void logListingView(User user, Listing listing) {
        String url = "listings/" + listing.id() + "/viewed";

        JSONObject params = new JSONObject();
        StringEntity entity;
        try {
            params.put("member_id", user.id());

            entity = new StringEntity(params.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        post(url, entity, new JsonHttpResponseHandler() {
            // No other handling required
        });
    }

    /**
     * GETs the member's messages as an array and builds one QBOTMessage per element from "id",
     * "text", "listing_id" and "read".
     */
    public void messagesForUser(User user, final ApiMessagesResponse response) {
        String url = "members/" + user.id() + "/messages";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                List<QBOTMessage> messages = new ArrayList<QBOTMessage>();
                int len = json.length();

                for (int i = 0; i < len; ++i) {
                    try {
                        JSONObject o = json.getJSONObject(i);

                        int id = o.getInt("id");
                        String text = o.getString("text");
                        int listingId = o.getInt("listing_id");
                        boolean read = o.getBoolean("read");

                        QBOTMessage message = new QBOTMessage(id, text, listingId, read);

                        messages.add(message);
                    } catch (JSONException e) {
                        // A single malformed element aborts the whole list, because the exception
                        // is rethrown and success is never called.
                        throw new RuntimeException(e);
                    }
                }

                response.success(messages);
            }
        });
    }

    /**
     * Posts {"read": readStatus} to the message's own path; the outcome is ignored.
     */
    public void updateMessageForUser(User user, QBOTMessage message, boolean readStatus) {
        String url = "members/" + user.id() + "/messages/" + message.id();

        JSONObject request = new JSONObject();
        StringEntity requestEntity;
        try {
            request.put("read", readStatus);

            requestEntity = new StringEntity(request.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        post(url, requestEntity, new JsonHttpResponseHandler() {
            // No other handling required
        });
    }

    public void deleteMessageForUser(User user, QBOTMessage message) {
        // The delete is a POST to a "/delete" sub-path rather than an HTTP DELETE.
        String url = "members/" + user.id() + "/messages/" + message.id() + "/delete";

        // A null entity means the POST has no body, though post() still declares the content type
        // as application/json.
        post(url, null, new JsonHttpResponseHandler() {
            // No other handling required
        });
    }

    /**
     * Posts {"vip": status} to the member's listing "vip" path; the outcome is ignored.
     */
    public void updateLoveStatusForMember(User user, Listing listing, boolean status) {
        String url = "members/" + user.id() + "/listings/" + listing.id() + "/vip";

        StringEntity request;
        JSONObject req = new JSONObject();
        try {
            req.put("vip", status);

            request = new StringEntity(req.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        post(url, request, new JsonHttpResponseHandler() {
            // No other handling required
        });
    }

    public void updateDeviceForUser(User user, Device device) {
        // The device id appears twice: once as the last path segment and once in the body as
        // "qid", next to the token.
        String url = "members/" + user.id() + "/devices/" + device.deviceId();

        StringEntity request;
        JSONObject req = new JSONObject();
        try {
            req.put("qid", device.deviceId());
            req.put("token", device.token());

            request = new StringEntity(req.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        post(url, request, new JsonHttpResponseHandler() {
            // No other handling required
        });
    }

    /**
     * Posts the editable profile fields and preferred city ids to "members/{id}" and returns the
     * server's updated user. The reply's user keeps the caller's login type, since the server
     * reply does not include one.
     */
    public void updateUser(User user, List<Market> preferredCities, final ApiUserResponse response) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        StringEntity request;
        JSONObject req = new JSONObject();
        try {
            JSONArray cityIds = new JSONArray();
            // A null list sends an empty "preferred_cities" array rather than omitting the key.
            if (preferredCities != null) {
                for (Market market : preferredCities) {
                    cityIds.put(market.id());
                }
            }

            // Unlike authenticateUser, a missing birth date is sent as an empty string, so the
            // "birthdate" key is always present.
            String bd = "";
            if (user.birthDate() != null) {
                bd = sdf.format(user.birthDate());
            }

            req.put("email", user.email());
            req.put("phone", user.phone());
            req.put("birthdate", bd);
            req.put("gender", user.gender());
            req.put("preferred_cities", cityIds);

            request = new StringEntity(req.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String url = "members/" + user.id();

        post(url, request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int id = json.getInt("id");
                    String firstName = json.getString("first_name");
                    String lastName = json.getString("last_name");
                    String email = json.getString("email");
                    String phone = json.getString("phone");
                    String birthDateStr = json.getString("birthdate");
                    Date date = (birthDateStr == null || birthDateStr.length() == 0) ? null : sdf.parse(birthDateStr);
                    String gender = json.getString("gender");

                    // The login type is copied from the passed-in user, so an account's login type
                    // survives profile updates.
                    User u = new User(id, email, firstName, lastName, phone, date, gender, user.loginType());

                    List<Market> preferredCities = JSONConverter.extractMarkets(json.getJSONArray("preferred_cities"));

                    response.success(u, preferredCities);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject json) {
                String message = "An error occurred.  Please try again later.";

                if (json.has("message")) {
                    try {
                        message = json.getString("message");
                    } catch (JSONException e) {
                        Log.e("API", "Could not decode error response", e);
                    }
                }

                response.error(message);
            }
        });
    }

    /**
     * Posts the old and new password to "update_password". The handler overrides nothing, so the
     * caller learns nothing about success or failure.
     */
    public void updatePasswordForUser(User user, String oldPassword, String newPassword) {
        String url = "members/" + user.id() + "/update_password";

        StringEntity request;
        try {
            JSONObject req = new JSONObject();
            req.put("old_password", oldPassword);
            req.put("new_password", newPassword);

            request = new StringEntity(req.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        post(url, request, new JsonHttpResponseHandler() {
            // No additional processing required
        });
    }

    /**
     * GETs "app/config" and copies every top-level key of the reply into a string map. A value
     * that getString rejects throws JSONException, which is rethrown.
     */
    public void appConfig(final ApiConfigResponse response) {
        String url = "app/config";

        get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                Map<String, String> configuration = new HashMap<String, String>();

                Iterator<?> keys = json.keys();
                while(keys.hasNext()) {
                    String key = (String) keys.next();

                    try {
                        String value = json.getString(key);

                        configuration.put(key, value);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                response.success(configuration);
            }
        });
    }

    /**
     * Every call here passes null params, so requests carry no query string beyond what the path
     * contains.
     */
    private void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Every POST is sent with content type application/json, matching the JSONObject text the
     * callers build. No Context is passed to the library call.
     */
    private void post(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        client.post(null, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * Relative paths must not start with a slash, because BASE_URL already ends with one. For
     * example, "markets" is appended directly after it. The system property qbot.api.url, ending
     * with a slash too, replaces BASE_URL when set.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        // The property is read on every call, so setting it takes effect for all requests made
        // afterwards.
        return System.getProperty("qbot.api.url", BASE_URL) + relativeUrl;
    }

    public interface ApiConfigResponse extends ApiResponse {
        void success(Map<String, String> configuration);
    }

    public interface ApiMessagesResponse extends ApiResponse {
        void success(List<QBOTMessage> messages);
    }

    public interface ApiRedemptionsResponse extends ApiResponse {
        void success(List<Reward> rewards);
    }

    public interface ApiAttemptScanResponse extends ApiResponse {
        void success(int listingId, int points);
    }

    public interface ApiListingProfileResponse extends ApiResponse {
        void success(String profile);
    }

    public interface ApiSavingsResponse extends ApiResponse {
        void success(double savings, String level, String levelCode, List<String> nextLevels);
    }

    /**
     * Shared by createAccount, both authenticateUser forms and updateUser, which all parse the
     * same user reply and its preferred cities.
     */
    public interface ApiUserResponse extends ApiResponse {
        void success(User user, List<Market> preferredCities);
    }

    /**
     * listings are the changed entries and removed holds the integers from the reply's "removed"
     * array.
     */
    public interface ApiUpdatedListingsResponse extends ApiResponse {
        void success(List<Listing> listings, List<Integer> removed);
    }

    /**
     * Generic list callback used by markets, categories, loveForMember and loyaltyForMember.
     */
    public interface ApiCollectionResponse<T> extends ApiResponse {
        void success(List<T> items);
    }

    /**
     * Used only by redeemReward, which reports true whenever a JSON-object success body arrives.
     */
    public interface ApiBooleanResponse extends ApiResponse {
        void success(boolean result);
    }

    /**
     * Base of every callback. error receives a display-ready message and is only called by
     * handlers that override the JSONObject form of onFailure.
     */
    public interface ApiResponse {
        void error(String error);
    }
}
