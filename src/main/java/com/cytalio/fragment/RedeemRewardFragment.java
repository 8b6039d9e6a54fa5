/*
 * Shows one reward of one listing in a full-screen dialog that the user cannot cancel. The user
 * reads the reward text, slides a seek bar to confirm, and the reward is then redeemed through the
 * API client. On success the local data store records the redemption, any target fragment is told
 * through onActivityResult, a five-minute countdown starts on a Handler, and the background image
 * starts rotating. On error the slider comes back and a toast shows the message. The close
 * listener and the countdown task are built in the constructor but only receive the dialog in
 * onCreateDialog, and they later dismiss it. A Facebook button opens or reuses a session and then
 * shows a feed dialog naming the reward and the listing.
 */
package com.cytalio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.Listing;
import com.cytalio.model.Reward;
import com.quatetec.R;

import java.util.Arrays;

public class RedeemRewardFragment extends DialogFragment {

	/**
	 * Request code that RewardsFragment passes to setTargetFragment when it opens this dialog.
	 */
	public static final int REDEEM_REWARD = 101;

	private Reward reward;
	private Listing listing;
	private ImageView backgroundView;
	private CloseButtonListener closeButtonListener;
	/**
	 * A single instance is reused, so the same object can be both posted to timerHandler and
	 * removed from it.
	 */
	private UpdateTimeTask updateTimeTask;
	/**
	 * Uptime in milliseconds at the moment redeem succeeded; UpdateTimeTask counts five minutes
	 * from this value.
	 */
	private long timerStartTime;
	private Handler timerHandler = new Handler();

	/**
	 * The listener starts with a null dialog, so a close click before onCreateDialog only notifies
	 * the target.
	 */
	public RedeemRewardFragment() {
		this.closeButtonListener = new CloseButtonListener(null);
		this.updateTimeTask = new UpdateTimeTask();
	}

	public RedeemRewardFragment(Listing listing, Reward reward) {
		// Runs first so that the close listener and the timer task exist before any lifecycle
		// callback uses them.
		this();
		// Kept in the arguments, so the system can rebuild the fragment with its listing and reward.
		Bundle arguments = new Bundle();
		arguments.putSerializable("com.cytalio.listing", listing);
		arguments.putSerializable("com.cytalio.reward", reward);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the arguments set by the two-argument constructor, because the no-argument one
		// sets none.
		listing = (Listing) getArguments().getSerializable("com.cytalio.listing");
		reward = (Reward) getArguments().getSerializable("com.cytalio.reward");
	}

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getActivity());
		gaInstance.getDefaultTracker().sendView("Reward View Screen");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a pending tick, because UpdateTimeTask calls getView(), and that has no view once
		// the fragment is gone.
		timerHandler.removeCallbacks(updateTimeTask);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_redeem_reward, null);

		TextView rewardTitle = (TextView) view
				.findViewById(R.id.redeem_reward_title);
		final TextView rewardTerms = (TextView) view
				.findViewById(R.id.redeem_reward_terms);
		final TextView rewardDescription = (TextView) view
				.findViewById(R.id.redeem_reward_description);
		backgroundView = (ImageView) view.findViewById(R.id.redeem_background);
		ImageView logo = (ImageView) view
				.findViewById(R.id.redeem_reward_logo);

		rewardTitle.setText(reward.title());
		rewardTerms.setText(reward.terms());
		rewardDescription.setText(reward.description());

		ImageLoader.getInstance().displayImage(listing.logoUrl(), logo);

		Button closeButton = (Button) view.findViewById(R.id.redeem_close_button);
		closeButton.setOnClickListener(closeButtonListener);

		Button toggleTermsButton = (Button) view
				.findViewById(R.id.button_toggle_terms);
		// The two toggle buttons swap which text is shown; INVISIBLE rather than GONE keeps the
		// hidden view's space, so the layout does not shift.
		toggleTermsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rewardTerms.setVisibility(View.VISIBLE);
				rewardDescription.setVisibility(View.INVISIBLE);
			}
		});

		Button toggleDescriptionButton = (Button) view
				.findViewById(R.id.button_toggle_description);
		toggleDescriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rewardTerms.setVisibility(View.INVISIBLE);
				rewardDescription.setVisibility(View.VISIBLE);
			}
		});

		SeekBar slideToRedeemSeekbar = (SeekBar) view
                .findViewById(R.id.redeem_slide_to_redeem_seekbar);
		slideToRedeemSeekbar.setOnSeekBarChangeListener(new SlideToRedeemListener());
  
		Button redeemFacebookButton = (Button) view
                .findViewById(R.id.redeem_redemption_facebook_button);
		redeemFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The feed dialog is built only once the session reports OPENED or
				// OPENED_TOKEN_UPDATED; every other state is ignored.
				initializeFacebook(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						if (state == SessionState.OPENED
								|| state == SessionState.OPENED_TOKEN_UPDATED) {
							Bundle parameters = new Bundle();
							parameters.putString("name", String.format("I just redeemed the Reward \"%s\" at %s!", reward.title(), listing.name()));
							parameters.putString("caption", "QBOT");
							parameters.putString("description", "Download the QBOT app!  Available on iPhone and Android.");
							parameters.putString("link", listing.website());
							parameters.putString("picture", listing.logoUrl());
							
							showDialogWithoutNotificationBar("feed", parameters);
						}
					}
				});
			}
		});

		Button verifyButton = (Button) view.findViewById(R.id.redeem_verify_button);
		
		//Set font for verify using Asset from assets folder inside this project
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");
		
		// The Typeface is created from the app's assets on every onCreateView.
		verifyButton.setTypeface(font);

		return view;
	}

	/**
	 * If the active session has been created but is neither opened nor closed, it is opened for
	 * read with the email permission. Otherwise openActiveSession is used with the login UI
	 * allowed. Either way, initializationBlock receives the state changes.
	 */
	private void initializeFacebook(Session.StatusCallback initializationBlock) {
		Session activeSession = Session.getActiveSession();

		if (!activeSession.isOpened() && !activeSession.isClosed()) {
			activeSession.openForRead(new Session.OpenRequest(getActivity())
					.setPermissions(Arrays.asList("email"))
					.setCallback(initializationBlock));

		} else {
			Session.openActiveSession(getActivity(), this, true,
					initializationBlock);
		}
	}

	/**
	 * Ticks once a second until five minutes have passed since timerStartTime. At that point it
	 * shows an expiry alert whose OK button dismisses both the alert and this fragment's dialog.
	 */
	private class UpdateTimeTask implements Runnable {
		private Dialog dialog;
		
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}
		
		public void run() {
			
			int FIVE_MINUTES = (5 * 60 * 1000);

			TextView timerTextView = ((TextView) getView().findViewById(R.id.redeem_timer_textview));

			// Example: after 95.4 s, millis = 300000 - 95400 = 204600, so seconds = 204, minutes =
			// 3 and seconds = 24, which shows "3:24".
			long millis = FIVE_MINUTES
					- (SystemClock.uptimeMillis() - timerStartTime);
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			// When millis is between 0 and 999 the display reads "0:00"; expiry only fires once
			// millis goes below zero.
			if (millis < 0 && getActivity() != null && dialog != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(
						"This reward was left open too long and has now expired.")
						.setCancelable(false)
						.setTitle("Reward Inactive")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface d,
											int id) {
										d.dismiss();
										dialog.dismiss();
									}
								});
				builder.show();
				// This branch posts nothing again, so removing callbacks here ends the loop.
				timerHandler.removeCallbacks(this);
			} else {
				// Pads single-digit seconds, so 8 seconds left shows "0:08" rather than "0:8".
				if (seconds < 10) {
					timerTextView
							.setText(minutes + ":0" + seconds);
				} else {
					timerTextView.setText(minutes + ":" + seconds);
				}
				timerHandler.postDelayed(this, 1000);
			}
		}
	}

	/**
	 * The hint label is hidden while the user drags. On release, the bar either snaps to full and
	 * asks for confirmation, or goes back to zero.
	 */
	private class SlideToRedeemListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
			View slideTextLabel = getView().findViewById(
					R.id.redeem_slide_to_redeem_textview);
			slideTextLabel.setVisibility(View.GONE);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			// Example: with a max of 100, a progress of 76 gives 0.76 and asks for confirmation; a
			// progress of exactly 75 gives 0.75, which is not above the threshold, so the bar
			// resets.
			double percentageSwiped = (double) seekBar.getProgress()
					/ (double) seekBar.getMax();

			if (percentageSwiped > 0.75) {
				seekBar.setProgress(seekBar.getMax());
				String title = "Redeem";
				String message = "To redeem, you will have 5 minutes to show the reward image in the next step to the merchant. This action cannot be undone.\n\nAre you sure you want to continue?";
				Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Redeem",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        redeem();
                                    }})
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    // Declining only resets the bar, so the user can slide again.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        seekBar.setProgress(0);
                                    }
                                 }).create();
				dialog.show();
			} else {
				seekBar.setProgress(0);
				View slideTextLabel = getView().findViewById(
						R.id.redeem_slide_to_redeem_textview);
				slideTextLabel.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Reports RESULT_OK with an empty Intent to the target fragment, then dismisses the dialog.
	 * Closing without redeeming therefore sends the same result as a redemption.
	 */
	private class CloseButtonListener implements View.OnClickListener {
		private Dialog dialog;

		public CloseButtonListener(Dialog dialog) {
			this.dialog = dialog;
		}
		
		public void setDialog(Dialog d) {
			this.dialog = d;
		}
		
		@Override
		public void onClick(View v) {
			if (getTargetFragment() != null) {
				Intent data = new Intent();
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			}
			
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Each tap alternates the background's rotation direction. The first tap uses the reverse
	 * animation because the success handler in redeem started the forward one.
	 */
	private class VerifyClickListener implements View.OnClickListener {
		
		private boolean clockwise = true;
		
		@Override
		public void onClick(View v) {
			Animation a = v.getAnimation();
			if (a != null) {
				a.cancel();
			}
			if (clockwise) {
				Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation_reverse);
				backgroundView.startAnimation(rotateAnimation);
			} else {
				Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
				backgroundView.startAnimation(rotateAnimation);
			}
			
			clockwise = !clockwise;
		}
		
	}

	/**
	 * Passes the dialog to the close listener and the timer task. The no-title feature is
	 * requested here, before content is set. Being non-cancellable and consuming BACK leaves only
	 * the close button or expiry to end the dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		this.closeButtonListener.setDialog(dialog);
		this.updateTimeTask.setDialog(dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		return dialog;
	}

	/**
	 * Hides the slider and shows a progress dialog the user cannot cancel, then calls the API
	 * client. Success reveals the redemption buttons and starts the countdown. Error restores the
	 * slider and reports the message.
	 */
	private void redeem() {
		final FrameLayout sliderLayout = (FrameLayout) getView().findViewById(
				R.id.redeem_slider_container);
		sliderLayout.setVisibility(View.GONE);
		final View redeemButtons = getView().findViewById(
				R.id.redeem_redemption_buttons);

		final Button verifyButton = (Button) getView().findViewById(
				R.id.redeem_verify_button);
		verifyButton.setOnClickListener(new VerifyClickListener());

		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setTitle("Processing");
		progress.setMessage("Wait while loading...");
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);
		progress.show();

		QbotApiClient apiClient = QbotApiClient.instance(getActivity());
		final QbotData qbotData = QbotData.instance(getActivity());

		apiClient.redeemReward(reward, listing, qbotData.user(),
				new QbotApiClient.ApiBooleanResponse() {

					@Override
					public void success(boolean result) {
						// The redemption is stored locally before the target is notified, so the
						// target's refresh runs after the local update.
						qbotData.redeemReward(reward, listing);

						progress.dismiss();
						
						if (getTargetFragment() != null) {
							Intent data = new Intent();
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
						}
						
						// Removing any queued tick before posting keeps a single countdown loop
						// running even if success arrives again.
						timerHandler.removeCallbacks(updateTimeTask);
						timerStartTime = SystemClock.uptimeMillis();
						timerHandler.post(updateTimeTask);
						
						Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_animation);
						backgroundView.setVisibility(View.VISIBLE);
						backgroundView.startAnimation(rotateAnimation);
						
						
						redeemButtons.setVisibility(View.VISIBLE);
					}

					@Override
					public void error(String errorMessage) {
						progress.dismiss();

						sliderLayout.setVisibility(View.VISIBLE);
						redeemButtons.setVisibility(View.GONE);

						// The seek bar is still at its maximum from the slide, so it goes back to
						// zero for a retry.
						SeekBar slideToRedeemSeekbar = (SeekBar) getView()
								.findViewById(R.id.redeem_slide_to_redeem_seekbar);
						slideToRedeemSeekbar.setProgress(0);

						Toast toast = Toast.makeText(getActivity(),
								errorMessage, Toast.LENGTH_LONG);
						toast.show();
					}
				});
	}
	
	/**
	 * Holds the Facebook web dialog together with the action and parameters it was last built
	 * with.
	 */
	private WebDialog dialog;
	private String dialogAction;
	private Bundle dialogParams;

	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		dialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), action, params)
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null && !(error instanceof FacebookOperationCanceledException)) {
				}

			}
		})
		.build();
		// The web dialog is made full-screen like the redeem dialog, so the notification bar stays
		// hidden above it.
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialogAction = action;
		dialogParams = params;
		dialog.show();
	}

}
