/*
 * Edits the signed-in user's email, phone, birth date, gender and one preferred city, prefilled
 * from QbotData. The email and phone fields are read at save time, while gender, birth date and
 * city are held in fields set by the radio listener, the date picker callback and the
 * ChooseMarketActivity result. save builds a new User from these plus the stored user's other
 * values and sends it with updateUser, storing the returned user and cities only on success. A
 * Password button is added to the host's action views on resume and removed on pause.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.activity.ChooseMarketActivity;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.Market;
import com.cytalio.model.User;
import com.quatetec.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfileFragment extends SherlockFragment implements OnDateSetListener {
	
	private EditText emailEdit;
	private EditText phoneEdit;
	
	private Button changePassword;
	
	private static final String GENDER_MALE = "male";
	private static final String GENDER_FEMALE = "female";
	private QbotFragmentHost fragmentHost;
	
	/**
	 * Holds "male", "female" or whatever gender the stored user had; null when there is none and
	 * no button has been tapped, and save sends it as is.
	 */
	private String gender;
	
	/**
	 * Null until a stored birth date or the picker sets it; save then sends a null birth date.
	 */
	private Calendar userBirthDate;
	
	/**
	 * Only one preferred city is edited: the first stored one, or the one picked in
	 * ChooseMarketActivity.
	 */
	private Market selectedMarket;
	
	/**
	 * Request code that onActivityResult matches to recognise the market picker's result.
	 */
	private static final int CHOOSE_MARKET = 200;
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getActivity());
		Tracker tracker = gaInstance.getDefaultTracker();
		tracker.sendView("Profile Screen");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentHost = (QbotFragmentHost) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// Loaded from assets on every view creation and applied to the form labels.
		Typeface goudy = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");
		
		View view = inflater.inflate(R.layout.fragment_profile, container, false);

		QbotData data = QbotData.instance(getActivity());
		User user = data.user();
		TextView emailLabel = (TextView)view.findViewById(R.id.email_label);
		emailLabel.setTypeface(goudy);
		emailEdit = (EditText)view.findViewById(R.id.email_edit);
		
		TextView phoneLabel = (TextView)view.findViewById(R.id.phone_label);
		phoneLabel.setTypeface(goudy);
		phoneEdit = (EditText)view.findViewById(R.id.phone_edit);
		
		TextView birthDate = (TextView)view.findViewById(R.id.birthDate_label);
		birthDate.setTypeface(goudy);
		
		TextView genderLabel = (TextView)view.findViewById(R.id.gender_label);
		genderLabel.setTypeface(goudy);
		RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.gender_radio_group);
		// The listener is set before the radioGroup.check calls below, so restoring the stored
		// gender also runs it and writes the same value back.
		radioGroup.setOnCheckedChangeListener(new GenderSetListener());
		
		emailEdit.setText(user.email());
		phoneEdit.setText(user.phone());
		
		EditText bd = (EditText)view.findViewById(R.id.your_birthDate);
	    bd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
				
			}
	    });
		
		if (user.birthDate() != null) {
			userBirthDate = Calendar.getInstance();
			userBirthDate.setTime(user.birthDate());
			// Shows, for example, 7 March 1990 as 03-07-1990.
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			bd.setText(format.format(user.birthDate()));
		}
		
		if (user.gender() != null) {
			gender = user.gender();
			// A stored gender matching neither constant checks no button but stays in gender, so
			// save sends it back unchanged unless a button is tapped.
			if (GENDER_MALE.equals(gender)) {
				radioGroup.check(R.id.button_male);
			} else if (GENDER_FEMALE.equals(gender)) {
				radioGroup.check(R.id.button_female);
			}
		}
		
		TextView preferredCity = (TextView)view.findViewById(R.id.preferred_city_label);
		preferredCity.setTypeface(goudy);
		
		EditText profilePreferredCity = (EditText)view.findViewById(R.id.profile_preferred_city);
		profilePreferredCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ChooseMarketActivity.class);
				// The chosen market comes back through onActivityResult under the CHOOSE_MARKET
				// code.
				startActivityForResult(intent, CHOOSE_MARKET);
			}
		});
		
		List<Market> preferredCities = data.preferredCities();
		// Only the first stored city is shown, and save sends a list holding at most
		// selectedMarket.
		if (preferredCities.size() > 0) {
			selectedMarket = preferredCities.get(0);
			profilePreferredCity.setText(selectedMarket.name());
		}
		
		Button save = (Button)view.findViewById(R.id.button_save);
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Converts 44 dp to pixels; at a density of 2.0 this gives 88 px.
		int buttonHeight = (int)(44 * scale);
		
		RelativeLayout.LayoutParams passwordLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		passwordLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		passwordLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// A new button is created on each resume and kept in the field so that onPause removes
		// this same instance from the host.
		changePassword = new Button(getActivity());
		changePassword.setText("Password");
		changePassword.setTextColor(Color.WHITE);
		changePassword.setBackgroundResource(0);
		changePassword.setId(R.id.actionbar_sort_action);
		changePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
				fragmentHost.showFragment(changePasswordFragment, true, false);
			}
		});
		changePassword.setLayoutParams(passwordLayoutParams);
		
		fragmentHost.showActionViews(Arrays.<View>asList(changePassword));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with showActionViews in onResume, so the button is shown only while this fragment
		// is resumed.
		fragmentHost.removeActionViews(Arrays.<View>asList(changePassword));
	}

	private void save() {
		String email = emailEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		
		Date birthDate = null;
		if (userBirthDate != null) {
			birthDate = userBirthDate.getTime();
		}
		
		final QbotData data = QbotData.instance(getActivity());
		User u = data.user();
		// The id, names and login type come from the stored user; email, phone, birth date and
		// gender come from the form. QbotData keeps the old user until the server answers.
		User user = new User(u.id(), email, u.firstName(), u.lastName(), phone, birthDate, gender, u.loginType());
		
		// Holds zero or one market, depending on whether a city has been set.
		List<Market> cities = new ArrayList<Market>();
		
		if (selectedMarket != null) {
			cities.add(selectedMarket);
		}
		
		QbotApiClient api = QbotApiClient.instance(getActivity());
		api.updateUser(user, cities, new QbotApiClient.ApiUserResponse() {
			@Override
			public void success(User user, List<Market> preferredCities) {
				// The server's returned user and cities replace the local ones; on error nothing
				// is stored locally.
				data.setPreferredCities(preferredCities);
				data.setUser(user);
				// The toast needs the screen, which the member may have left by now.
				if (getActivity() != null) {
					Toast t = Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT);
					t.show();
				}
			}
			
			@Override
			public void error(String errorMessage) {
				if (getActivity() != null) {
					Toast t = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});
	}
	
	private class GenderSetListener implements RadioGroup.OnCheckedChangeListener
	{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id, such as -1 when the check is cleared, leaves gender unchanged.
				switch(checkedId) {
				case R.id.button_male:
					gender = GENDER_MALE;
					break;
				case R.id.button_female:
					gender = GENDER_FEMALE;
					break;
				}
			}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// With no birth date yet, a Calendar at the current moment is created and its date fields
		// are then overwritten, so its time of day stays the current time.
		if (userBirthDate == null) {
			userBirthDate = Calendar.getInstance();
		}
		
		// DatePicker and Calendar both count months from 0, so month passes through unchanged;
		// month 2 is March and is shown as 03.
		userBirthDate.set(Calendar.DATE, day);
		userBirthDate.set(Calendar.MONTH, month);
		userBirthDate.set(Calendar.YEAR, year);
		
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		EditText bd = (EditText)getView().findViewById(R.id.your_birthDate);
		bd.setText(format.format(userBirthDate.getTime()));
	}

	public void showDatePickerDialog() {
		QbotData data = QbotData.instance(getActivity());
		User user = data.user();
		
		// Starts at the stored user's birth date, or today if there is none; it reads QbotData
		// rather than userBirthDate, so a date picked but not yet saved is not the starting value.
		Calendar bd = Calendar.getInstance();
		if (user.birthDate() != null) {
			bd.setTime(user.birthDate());
		}
		
		DatePickerDialog dpd = new DatePickerDialog(getSherlockActivity(), this, bd.get(Calendar.YEAR), bd.get(Calendar.MONTH), bd.get(Calendar.DATE));
		dpd.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored. The chosen Market arrives as a Serializable
		// under "com.cytalio.market".
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case CHOOSE_MARKET:
				EditText marketView = (EditText)getView().findViewById(R.id.profile_preferred_city);
				selectedMarket = (Market)data.getSerializableExtra("com.cytalio.market");
				// The new city is only shown here; it reaches the server on the next save.
				marketView.setText(selectedMarket.name());
				break;
			}
		}
	}
}
