/* Stand-in for the Facebook SDK's WebDialog, for running this app without Facebook: instead of a
 * web page it shows the action and its parameters as plain text, with a Share button that
 * completes with the parameters and a Cancel button that completes as cancelled. */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.TreeSet;

/**
 * Builder passes the context, action, parameters and listener to the private constructor, which
 * builds the text and buttons. complete() reports to the listener at most once, so the dismiss()
 * that follows Share reports no cancellation.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {

		private final Context context;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is ignored here, whereas the SDK's builder uses the session's access token
		 * for the dialog.
		 */
		public Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.action = action;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, params, listener);
		}
	}

	private final String action;
	private final Bundle params;
	private final OnCompleteListener listener;
	private boolean completed;

	private WebDialog(Context context, String action, Bundle params, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.params = params;
		this.listener = listener;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView actionView = new TextView(context);
		actionView.setText(action);
		layout.addView(actionView);

		TextView paramsView = new TextView(context);
		paramsView.setText(describe(params));
		layout.addView(paramsView);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancelButton = new Button(context);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				dismiss();
			}
		});
		buttons.addView(cancelButton);
		Button shareButton = new Button(context);
		shareButton.setText("Share");
		shareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				complete(new Bundle(WebDialog.this.params), null);
				dismiss();
			}
		});
		buttons.addView(shareButton);
		layout.addView(buttons);

		setContentView(layout);
	}

	/** The dialog action, such as "feed". */
	public String action() {
		return action;
	}

	/** The parameters the dialog shows. */
	public Bundle params() {
		return params;
	}

	/** Dismissing without sharing (Cancel, Back, or from code) completes as cancelled. */
	@Override
	public void dismiss() {
		complete(null, new FacebookOperationCanceledException("The dialog was cancelled"));
		super.dismiss();
	}

	private void complete(Bundle values, FacebookException error) {
		if (completed) {
			return;
		}
		completed = true;
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	@SuppressWarnings("deprecation")
	private static String describe(Bundle params) {
		StringBuilder text = new StringBuilder();
		for (String key : new TreeSet<String>(params.keySet())) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(key).append(": ").append(params.get(key));
		}
		return text.toString();
	}
}
