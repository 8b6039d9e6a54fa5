/*
 * Main screen after sign-in. A left sliding menu and custom action bar buttons switch fragments in
 * the main container through showFragment, which fragments also reach through QbotFragmentHost. It
 * owns the MessageInbox, reloading it on each resume and refreshing the unread badge whenever the
 * inbox reports a change. On create it registers the device for push messages in the background
 * and opens AuthenticateActivity when QbotData has no user. The scan button and menu item open
 * LoyaltyScannerActivity; onActivityResult sends the scanned code and the current location to the
 * API and, on success, shows home, then the listing, then its loyalty fragment.
 */
package com.cytalio.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.MessageInbox;
import com.cytalio.db.QbotData;
import com.cytalio.fragment.HomeFragment;
import com.cytalio.fragment.HowItWorksFragment;
import com.cytalio.fragment.ListingFragment;
import com.cytalio.fragment.ListingLoyaltyFragment;
import com.cytalio.fragment.LoveFragment;
import com.cytalio.fragment.LoyaltyFragment;
import com.cytalio.fragment.MessageCenterFragment;
import com.cytalio.fragment.PrivacyPolicyFragment;
import com.cytalio.fragment.ProfileFragment;
import com.cytalio.fragment.QbotFragmentHost;
import com.cytalio.fragment.RewardsFragment;
import com.cytalio.fragment.SavingsFragment;
import com.cytalio.model.Device;
import com.cytalio.model.Listing;
import com.quatetec.R;
import com.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QbotMainActivity extends SherlockFragmentActivity implements QbotFragmentHost {

	/**
	 * Sender ID passed to gcm.register in registerInBackground.
	 */
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Request code for LoyaltyScannerActivity; onActivityResult acts only on an OK result carrying
	 * it.
	 */
	public static final int SCANNER = 1;
	
    /**
     * Indexed by menu row position, so its order must match the seven menuAdapter.add calls in
     * onCreate and the cases in MenuAdapter.onItemClick; an eighth row would index past the end.
     */
    private static final int[] ICON_IMAGES = {
    	R.drawable.menu_icon_home,
    	R.drawable.menu_icon_love,
    	R.drawable.menu_icon_loyalty,
    	R.drawable.menu_icon_savings,
    	R.drawable.menu_icon_howitworks,
    	R.drawable.menu_icon_profile,
    	R.drawable.menu_icon_privacy
    };
    
    /**
     * Created in onCreate, loaded on every resume, and handed to fragments through inbox().
     */
    private MessageInbox inbox;
    private GoogleCloudMessaging gcm;
    private SlidingMenu slidingMenu;
    private MenuAdapter menuAdapter;
    /**
     * Assigned near the end of onCreate, after showHome, so onResume null-checks it before reading
     * the user.
     */
    private QbotData data;
    /**
     * Holds action bar views that fragments add through showActionViews; childActions tracks them
     * so showFragment can take them off on each navigation.
     */
    private RelativeLayout actionBarContainer;
    private List<View> childActions;
    
    @Override
	public void onStart() {
		
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// Keeps getIntent current so onResume reads the message_center extra from the newest
		// intent, not the one that created the activity.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Started on every resume, as onPause shuts it down.
		QbotData.instance(this).requestGpsStartup();
		// An intent with message_center set to true opens the message center on the back stack,
		// but only once a signed-in user is known.
		if(getIntent().getBooleanExtra("message_center", false)) {
			if (data != null && data.user() != null){
				this.showFragment(new MessageCenterFragment(), true, false);
			}
		}
		// Checked on every resume; the OK button only closes the dialog.
		if (!isNetworkAvailable()){
			AlertDialog alert = new AlertDialog.Builder(this)
											.setTitle("QBOT")
											.setMessage("No Active Network Connection.  You cannot earn scans or redeem rewards without an active connection.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													
												@Override
												public void onClick(DialogInterface dialog, int which) {}
											})
											.create();
			alert.show();
		}
		
		// Reloads on each resume; the observer registered in onCreate then refreshes the badge
		// when the inbox changes.
		inbox.load();
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network gives null; a network that is still connecting also counts as
	    // unavailable.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		QbotData.instance(this).requestGpsShutdown();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The image loader is a process-wide singleton, initialized before showHome below commits
		// the first fragment.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		inbox = new MessageInbox(QbotApiClient.instance(this), QbotData.instance(this));
		// Registered before the first load in onResume so the badge follows every change the inbox
		// reports.
		inbox.registerObserver(new DataSetObserver() {
			
			@Override
			public void onChanged() {

				QbotMainActivity.this.updateMessageCount();
			}
		});
		
		// Must exist before showHome below, which clears it.
		childActions = new ArrayList<View>();
		
		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		View customActionBar = getSupportActionBar().getCustomView();
		actionBarContainer = (RelativeLayout)customActionBar.findViewById(R.id.actionbar_action_container);
		ImageButton menuButton = (ImageButton)customActionBar.findViewById(R.id.actionbar_menu);
		ImageButton messageCenterButton = (ImageButton)customActionBar.findViewById(R.id.actionbar_messagecenter);
		ImageButton scanButton = (ImageButton)customActionBar.findViewById(R.id.actionbar_scanner);
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				slidingMenu.toggle(true);
			}
		});
		
		messageCenterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The tag lets a second tap find the fragment: if it is visible the tap pops back
				// out; otherwise a new one replaces the container and is pushed under the same
				// name. The action_message_center menu item repeats this logic.
				String MESSAGE_CENTER_NAME = "MESSAGE_CENTER";
				FragmentManager fm = getSupportFragmentManager();
				
				MessageCenterFragment existingfrag = (MessageCenterFragment)fm.findFragmentByTag(MESSAGE_CENTER_NAME);
				
				if(existingfrag != null && existingfrag.isVisible()) {
					fm.popBackStack();
				}
				else {
					MessageCenterFragment frag = new MessageCenterFragment();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.main_fragment_container, frag, MESSAGE_CENTER_NAME);
					ft.addToBackStack(MESSAGE_CENTER_NAME);
					ft.commit();
				}
			}
		});
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Unlike the action_scanner menu item, this path checks the network before
				// offering the scanner.
				if (!isNetworkAvailable()){
					AlertDialog alert = new AlertDialog.Builder(QbotMainActivity.this)
													.setTitle("QBOT")
													.setMessage("No Active Network Connection.  You cannot earn scans or redeem rewards without an active connection.")
													.setPositiveButton("OK", new DialogInterface.OnClickListener() {
															
														@Override
														public void onClick(DialogInterface dialog, int which) {}
													})
													.create();
					alert.show();
				} else {
					AlertDialog alert = new AlertDialog.Builder(QbotMainActivity.this)
						.setTitle("QBOT")
						.setMessage("To earn a scan make sure you're at the location and you've made the minimum purchase requirement.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								Intent intent = new Intent(QbotMainActivity.this, LoyaltyScannerActivity.class);
								startActivityForResult(intent, QbotMainActivity.SCANNER);
							}
						})
						.create();
					alert.show();
				}
			}
		});
		
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		// Swiping is disabled, so the menu opens only through the menu button or the
		// action_showmenu toggle.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// The offset is how much of the content stays visible while the menu is open.
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		// SLIDING_WINDOW moves the whole window, action bar included, when the menu opens.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.slide_menu);
		
		// Looked up after setMenu because the list lives in the slide_menu layout.
		ListView menuList = (ListView)findViewById(R.id.slide_menu_list);
		menuList.setScrollingCacheEnabled(false);
		
		menuAdapter = new MenuAdapter(this, R.layout.list_item_menu, R.id.list_item_menu);
		menuAdapter.add("Home");
		menuAdapter.add("LOVE");
		menuAdapter.add("Loyalty");
		menuAdapter.add("Savings");
		menuAdapter.add("How it Works");
		menuAdapter.add("View Profile");
		menuAdapter.add("Privacy Policy");
		menuList.setAdapter(menuAdapter);
		// The adapter also handles clicks, mapping each row position to a show method.
		menuList.setOnItemClickListener(menuAdapter);
		
		// Home goes in as the root screen, with the back stack cleared.
		showHome();
		
		gcm = GoogleCloudMessaging.getInstance(this);
		data = QbotData.instance(this);
        // Reads data, so it must run after data is assigned above.
        registerInBackground();
        
        // With no user, sign-in opens on top while this activity stays below it;
        // AuthenticateActivity.launch uses CLEAR_TOP to come back here.
        if(data.user() == null) {
        	Intent intentMain = new Intent(this, AuthenticateActivity.class);
        	
        	startActivity(intentMain);
        }
	}
	
	private void updateMessageCount() {
		
		View customActionBar = getSupportActionBar().getCustomView();
		TextView count = (TextView)customActionBar.findViewById(R.id.actionbar_message_count);
		
		// With 3 unread the badge reads "3" and shows; with 0 it uses GONE, so it also takes no
		// space.
		int unreadCount = inbox.unreadCount();
		count.setText(Integer.toString(unreadCount));
		count.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
	}
	
	private void registerInBackground() {
		
		new AsyncTask<Void,Integer,String>() {
		
			@Override
			protected String doInBackground(Void... args) {
				
				// Registers only when the stored token is null or blank (a token of "  " counts as
				// missing); otherwise the saved token is returned unchanged. gcm.register blocks
				// on the network, which is why this runs off the main thread.
				Device device = data.device();
				
				if(device.token() == null || device.token().trim().length() == 0) {
					try {
						String token = gcm.register(GCM_SENDER_ID);
						device.setToken(token);
						data.setDevice(device);
					}
					catch(IOException ioe) {
						// On failure nothing is saved, and the token returned is whatever the
						// device already held.
						Log.e("GCM", "Failed to register", ioe);
					}
				}
				
				return device.token();
			}

			@Override
		    protected void onPostExecute(String msg) {
		        Log.i("GCM", "Message: " + msg);
		    }
		}.execute(null, null, null);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Stays true for the three ids handled here; any other item goes to the superclass, whose
		// result is returned.
		boolean result = true;
		
		if (item.getItemId() == R.id.action_showmenu) {
			slidingMenu.toggle(true);
        }
        else if(item.getItemId() == R.id.action_message_center) {
        	String MESSAGE_CENTER_NAME = "MESSAGE_CENTER";
			FragmentManager fm = getSupportFragmentManager();
			
			MessageCenterFragment existingfrag = (MessageCenterFragment)fm.findFragmentByTag(MESSAGE_CENTER_NAME);
			
			if(existingfrag != null && existingfrag.isVisible()) {
				fm.popBackStack();
			}
			else {
				MessageCenterFragment frag = new MessageCenterFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.main_fragment_container, frag, MESSAGE_CENTER_NAME);
				ft.addToBackStack(MESSAGE_CENTER_NAME);
				ft.commit();
			}
        }
		else if(item.getItemId() == R.id.action_scanner) {
        	
        	// Shows the same prompt as the scan button but without its network check.
        	AlertDialog alert = new AlertDialog.Builder(this)
        		.setTitle("QBOT")
        		.setMessage("To earn a scan make sure you're at the location and you've made the minimum purchase requirement.")
	        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		
	        		public void onClick(DialogInterface dialog, int id) {
				        Intent intent = new Intent(QbotMainActivity.this, LoyaltyScannerActivity.class);
				        startActivityForResult(intent, SCANNER);
	        		}
        		})
        		.create();
        	alert.show();
        }
        else {
        	result = super.onMenuItemSelected(featureId, item);
        }
		
		return result;
	}
	
	@Override
	public MessageInbox inbox() {
		
		return inbox;
	}
	
	@Override
	public void showHome() {
		
		// Top-level sections pass clear true and backstack false, so each becomes the new root and
		// Back leaves the activity.
		showFragment(new HomeFragment(), false, true);
	}
	
	@Override
	public void showLove() {
		
		showFragment(new LoveFragment(), false, true);
	}
	
	@Override
	public void showLoyalty() {
		
		showFragment(new LoyaltyFragment(), false, true);
	}
	
	@Override
	public void showHowItWorks() {
		
		showFragment(new HowItWorksFragment(), false, true);
	}
	
	@Override
	public void showPrivacyPolicy() {
		
		showFragment(new PrivacyPolicyFragment(), false, true);
	}
	
	@Override
	public void showProfile() {
		
		showFragment(new ProfileFragment(), false, true);
	}
	
	@Override
	public void showSavings() {
		
		showFragment(new SavingsFragment(), false, true);
	}
	
	@Override
	public void showListing(Listing listing) {

		// Pushed on the back stack so Back returns to the section it was opened from.
		showFragment(new ListingFragment(listing), true, false);
	}
	
	@Override
	public void showListingRewards(Listing listing) {
		
		// Two pushes: Back from rewards shows the listing, then the screen below it.
		showFragment(new ListingFragment(listing), true, false);
		showFragment(new RewardsFragment(listing), true, false);
	}
	
	@Override
	public void showFragment(Fragment frag, boolean backstack, boolean clear) {
		
		// With clear set, every back stack entry is popped from the first one inclusive. For
		// example, with listing and rewards stacked and showLove called, both are popped and
		// LoveFragment replaces the container as the root. The tag names the back stack entry when
		// backstack is true.
		String tag = "CHILD";
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		if(clear)
		{
			tag = "TOP";
			if(fm.getBackStackEntryCount() > 0) {
				
				int firstId = fm.getBackStackEntryAt(0).getId();
				// The pop is queued before this transaction's commit, so the stack empties before
				// the new fragment goes in.
				fm.popBackStack(firstId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
		
		if(backstack) {
			ft.addToBackStack(tag);
		}

		ft.replace(R.id.main_fragment_container, frag);
		
		// Drops the previous fragment's action views; the new fragment adds its own through
		// showActionViews.
		for(View view : childActions) {
			actionBarContainer.removeView(view);
		}
		
		childActions.clear();
		
		ft.commit();
		
		// Closes the menu after a menu row was chosen; navigation from elsewhere leaves it as it
		// is.
		if(slidingMenu.isMenuShowing()) {
			slidingMenu.toggle(true);
		}
	}
	
	@Override
	public void showActionViews(List<View> views) {
		
		// Tracked so the next showFragment removes them. A view can have only one parent, so
		// passing a view that is already added makes addView throw.
		childActions.addAll(views);
		
		for(View view : views) {
			actionBarContainer.addView(view);
		}
	}
	
	@Override
	public void removeActionViews(List<View> views) {
		
		for(View view : views) {
			actionBarContainer.removeView(view);
			// Lets a fragment take its own views off before navigating away.
			childActions.remove(view);
		}
	}
	
	@Override
	public void showDialog(DialogFragment dialog) {
		
		FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "DIALOG");
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the scanner is handled; a cancelled scan does nothing.
        if(resultCode == RESULT_OK) {
        	if(requestCode == SCANNER) {
        		String code = data.getStringExtra("LOYALTY CODE");
        		QbotData qbotData = QbotData.instance(this);
        		Location loc = qbotData.location();
        		
        		// With no known location, 0.0 is sent for latitude, longitude and accuracy.
        		double longitude = 0.0;
        		double latitude = 0.0;
        		double accuracy = 0.0;
        		if(loc != null) {
        			longitude = loc.getLongitude();
        			latitude = loc.getLatitude();
        			accuracy = loc.getAccuracy();
        		}
        		// The API takes latitude before longitude.
        		QbotApiClient.instance(this).attemptScanForUser(qbotData.user(), code, latitude, longitude, accuracy, new QbotApiClient.ApiAttemptScanResponse() {
    				
    				@Override
    				public void success(int code, int points) {

    					QbotData data = QbotData.instance(QbotMainActivity.this);
    					
    					// The int code here shadows the scanned String code above; it is used to
    					// credit the points and then to look up the listing.
    					data.processPoints(code, points);
    					Listing listing = data.listing(code);
    					
    					// showHome clears the stack first, so Back goes from loyalty to listing to
    					// home.
    					QbotMainActivity.this.showHome();
    					QbotMainActivity.this.showFragment(new ListingFragment(listing), true, false);
    					QbotMainActivity.this.showFragment(new ListingLoyaltyFragment(listing), true, false);
    				}
    				
    				@Override
    				public void error(String errorMessage) {

    		        	AlertDialog alert = new AlertDialog.Builder(QbotMainActivity.this)
    		        		.setTitle("QBOT")
    		        		.setMessage(errorMessage)
    			        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    		        	public void onClick(DialogInterface dialog, int which) {
			    		        		
	    		        				dialog.dismiss();
			    		        	}
    			        	})
    		        		.create();
    			        alert.show();
    				}
    			});
    		}
        }
    }
    
    /**
     * Menu rows with icons and alternating backgrounds, plus the click dispatcher; row positions
     * match the add order in onCreate.
     */
    private static class MenuAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {

    	private final QbotMainActivity qbot;

    	public MenuAdapter(QbotMainActivity qbot, int layoutResourceId, int textViewResourceId) {
    		
    		super(qbot, layoutResourceId, textViewResourceId);
    		this.qbot = qbot;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View view = super.getView(position, convertView, parent);

    		ImageView icon = (ImageView)view.findViewById(R.id.listitem_menu_icon);
    		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.listitem_menu_background);
    		
    		// The icon comes from ICON_IMAGES at the same position as the row.
    		icon.setImageResource(ICON_IMAGES[position]);
    		
    		// Odd rows get 0x10FFFFFF, white at alpha 16/255, about 6%. Even rows are fully
    		// transparent.
    		if(position % 2 == 1) {
    			layout.setBackgroundColor(0x10FFFFFF);
    		}
    		else {
    			layout.setBackgroundColor(Color.TRANSPARENT);
    		}
    		
    		return view;
    	}

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		
    		// Positions 0 to 6 follow the add order in onCreate; any other position does nothing.
    		switch(position) {
    			case 0:
    				qbot.showHome();
    				break;
    			case 1:
    				qbot.showLove();
    				break;
    			case 2:
    				qbot.showLoyalty();
    				break;
    			case 3:
    				qbot.showSavings();
    				break;
    			case 4:
    				qbot.showHowItWorks();
    				break;
    			case 5:
    				qbot.showProfile();
    				break;
    			case 6:
    				qbot.showPrivacyPolicy();
    				break;
    		}
    	}
    }
}
