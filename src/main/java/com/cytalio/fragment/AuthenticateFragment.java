/*
 * Base for fragments that report user actions to their host: on attach it keeps the activity as an
 * AuthenticateListener, failing at once if the activity does not implement it.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cytalio.activity.AuthenticateListener;

public class AuthenticateFragment extends Fragment {
	AuthenticateListener listener;
	
	@Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (AuthenticateListener) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AuthenticateListener");
        }
    }
}
