/*
 * Shows a form for changing the signed-in user's password and sends the change to the server when
 * Save is tapped. onCreateView looks up the three fields and keeps them, so save reads whatever
 * the user typed at the moment of the tap. Input is checked in order: current password present,
 * new password present, then new and confirm equal. The first check that fails shows a short toast
 * and stops, and only when all pass is the request sent for the user stored in QbotData.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.User;
import com.quatetec.R;

public class ChangePasswordFragment extends SherlockFragment {
	private EditText currentPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	
	/**
	 * Set in onAttach, where the cast fails at once if the activity does not implement
	 * QbotFragmentHost, rather than later on use.
	 */
	private QbotFragmentHost fragmentHost;
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
		Tracker defaultTracker = analytics.getDefaultTracker();
		defaultTracker.sendView("Change Password Screen");
    }
    
    @Override
	public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHost = (QbotFragmentHost) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement QbotFragmentHost");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font is loaded from the assets each time the view is made, and only the heading uses
        // it.
        Typeface goudyHeavyface = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        
        TextView changePasswordLabel = (TextView) rootView.findViewById(R.id.change_password_label);
        changePasswordLabel.setTypeface(goudyHeavyface);

    	currentPasswordEdit = (EditText) rootView.findViewById(R.id.current_password_edit);
    	newPasswordEdit = (EditText) rootView.findViewById(R.id.new_password_edit);
    	confirmPasswordEdit = (EditText) rootView.findViewById(R.id.confirm_password_edit);
        
        Button saveButton = (Button) rootView.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		save();
        	}
        });
        
        return rootView;
    }
    
    private void save() {
    	String currentPassword = currentPasswordEdit.getText().toString();
    	String newPassword = newPasswordEdit.getText().toString();
    	String confirmPassword = confirmPasswordEdit.getText().toString();
    	
    	if (currentPassword == null || currentPassword.length() == 0) {
    		String toastText = "You must enter your current password";
    		Toast toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
    		toast.show();
    	} else if (newPassword == null || newPassword.length() == 0) {
    		String toastText = "You must enter a new password";
    		Toast toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
    		toast.show();
    	} else if (!newPassword.equals(confirmPassword)) {
    		String message = "Your passwords don't match or you left the password field blank, please try retyping them.";
    		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
    		toast.show();
    	} else {
    		QbotData data = QbotData.instance(getActivity());
			User user = data.user();

			QbotApiClient api = QbotApiClient.instance(getActivity());
			// No response handler is passed, so the form stays as typed after the request is sent.
			api.updatePasswordForUser(user, currentPassword, newPassword);
    	}
    }
    
}
