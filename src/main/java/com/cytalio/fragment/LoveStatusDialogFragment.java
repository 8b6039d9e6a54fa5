/*
 * Asks the user to confirm subscribing to or unsubscribing from love, in the mode given at
 * construction. The mode lives in the arguments and is read in onCreate, which runs before
 * onCreateDialog picks the texts. The positive button calls the target fragment's onActivityResult
 * with a boolean extra, and Cancel only closes the dialog. A caller that wants the answer must set
 * a target fragment.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.quatetec.R;

public class LoveStatusDialogFragment extends SherlockDialogFragment
{
	public static enum LoveDialogMode
	{
		Subscribe, Unsubscribe
	};

	/**
	 * Key of the boolean extra: true for Subscribe, false for Unsubscribe.
	 */
	public static final String EXTRA_LOVE_STATUS = "com.cytalio.love_status";
	
    private LoveDialogMode mode;

    /**
     * Fragments need a public no-argument constructor for the system to recreate them; the mode
     * then comes from the restored arguments.
     */
    public LoveStatusDialogFragment()
    {
    }

    public LoveStatusDialogFragment(LoveDialogMode inMode)
    {
    	// Kept in the arguments, so the system can rebuild the dialog in its mode.
    	Bundle arguments = new Bundle();
    	arguments.putSerializable("com.cytalio.mode", inMode);
    	setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	mode = (LoveDialogMode) getArguments().getSerializable("com.cytalio.mode");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      	int title;
      	int message;
      	int buttonTitle;

      	// Any mode other than Subscribe, null included, gets the unsubscribe texts.
      	if (mode == LoveDialogMode.Subscribe)
      	{
      		title = R.string.love_subscribe_title;
      		message = R.string.love_subscribe_message;
      		buttonTitle = R.string.love_subscribe_button;
      	}
      	else
      	{
      		title = R.string.love_unsubscribe_title;
      		message = R.string.love_unsubscribe_message;
      		buttonTitle = R.string.love_unsubscribe_button;
      	}
        
        return new AlertDialog.Builder(getSherlockActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// The result code is always RESULT_OK. The mode travels in the extra.
                        	sendResult(Activity.RESULT_OK, mode == LoveDialogMode.Subscribe);
                        }
                    }
                )
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    }
                )
                .create();
    }

    /**
     * With no target fragment nothing is sent. The target's onActivityResult is called directly
     * with the request code given when the target was set.
     */
    private void sendResult(int resultCode, boolean love)
    {
        if (getTargetFragment() != null)
        {
            Intent i = new Intent();
            i.putExtra(EXTRA_LOVE_STATUS, love);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        }
    }
}
