/*
 * Shows the signed-in member's savings amount, their current level badge and up to three
 * next-level badges. onCreateView inflates the layout, gives two headings a custom font and hides
 * all four badges. onResume then asks the API client for the member's savings, and its callback
 * fills in the badges and the amount once a response arrives. onStart records a screen view with
 * the analytics tracker each time the fragment starts. The MemberLevel enum turns the level codes
 * in the response into drawable ids.
 */
package com.cytalio.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.cytalio.api.QbotApiClient;
import com.cytalio.db.QbotData;
import com.cytalio.model.User;
import com.quatetec.R;

import java.text.NumberFormat;
import java.util.List;

/**
 * Shows the current member's savings.
 */
public class SavingsFragment
    extends SherlockFragment {

    /**
     * The member levels available in the system. Note that the "resource" is the id to the graphic that represents this member level.
     */
    private static enum MemberLevel {
        /**
         * Constant names must match the level codes in the response exactly, because they are
         * looked up with the case-sensitive valueOf.
         */
        timmy(R.drawable.badge_timmy), ninja(R.drawable.badge_ninja), pennyton(R.drawable.badge_pennyton), discount(R.drawable.badge_discount), sultan(R.drawable.badge_sultan);

        private final int resource;

        MemberLevel(int resource) {
            this.resource = resource;
        }

        public int resource() {
            return resource;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics instance = GoogleAnalytics.getInstance(getActivity());
        Tracker tracker = instance.getDefaultTracker();
        tracker.sendView("Savings Screen");
    }

    /**
     * Called to create the view for this fragment.
     *
     * @param   inflater Layout inflater for inflating the view.
     * @param   container The parent view that this fragment is going to be attached to.
     * @param   savedInstanceState The state information from the prior instance.
     */
    @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The typeface is loaded again from the app's assets each time the view is created.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Goudy Heavyface.ttf");

        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_savings, container, false);
        TextView youHaveSaved = (TextView) view.findViewById(R.id.savings_you_have_saved);
        youHaveSaved.setTypeface(font);
        TextView youEarned = (TextView) view.findViewById(R.id.savings_you_earned);
        youEarned.setTypeface(font);

        // hide the badges until the savings are loaded
        ImageView badge = (ImageView) view.findViewById(R.id.savings_badge);
        // INVISIBLE rather than GONE keeps each badge's space in the layout, so nothing shifts
        // when the badges appear.
        badge.setVisibility(View.INVISIBLE);

        ImageView badgeNext1 = (ImageView) view.findViewById(R.id.savings_badge_next1);
        badgeNext1.setVisibility(View.INVISIBLE);

        ImageView badgeNext2 = (ImageView) view.findViewById(R.id.savings_badge_next2);
        badgeNext2.setVisibility(View.INVISIBLE);

        ImageView badgeNext3 = (ImageView) view.findViewById(R.id.savings_badge_next3);
        badgeNext3.setVisibility(View.INVISIBLE);

        return view;
    }



    /**
     * On resume we reload the member's savings and populate the badges and amount.
     */
    public void onResume() {
        // Loading here rather than in onCreateView refreshes the savings each time the fragment
        // comes back to the foreground.
        super.onResume();

        User user = QbotData.instance(getActivity()).user();
        QbotApiClient client = QbotApiClient.instance(getActivity());

        // The response arrives through a callback, so the fragment may no longer have a view by
        // the time it runs.
        client.savingsForMember(user, new QbotApiClient.ApiSavingsResponse() {
            public void success(double amount, String level, final String levelCode, final List<String> nextLevels) {
                View view = getView();
                // Skips every update when the view is gone, for example when the user leaves the
                // screen before the response arrives.
                if (view != null) {
                    ImageView badge = (ImageView) getView().findViewById(R.id.savings_badge);
                    badge.setVisibility(View.VISIBLE);
                    // valueOf throws IllegalArgumentException for a code with no matching
                    // constant, and NullPointerException for a null code.
                    badge.setImageResource(MemberLevel.valueOf(levelCode).resource());

                    ImageView badgeNext1 = (ImageView) getView().findViewById(R.id.savings_badge_next1);
                    ImageView badgeNext2 = (ImageView) getView().findViewById(R.id.savings_badge_next2);
                    ImageView badgeNext3 = (ImageView) getView().findViewById(R.id.savings_badge_next3);
                    // Each slot is shown only when the list reaches it. With nextLevels of ninja
                    // and pennyton, the first two badges show and the third stays hidden. Entries
                    // past the third are ignored.
                    if (nextLevels.size() >= 1) {
                        badgeNext1.setVisibility(View.VISIBLE);
                        badgeNext1.setImageResource(MemberLevel.valueOf(nextLevels.get(0)).resource());
                    } else {
                        badgeNext1.setVisibility(View.INVISIBLE);
                    }

                    if (nextLevels.size() >= 2) {
                        badgeNext2.setVisibility(View.VISIBLE);
                        badgeNext2.setImageResource(MemberLevel.valueOf(nextLevels.get(1)).resource());
                    } else {
                        badgeNext2.setVisibility(View.INVISIBLE);
                    }

                    if (nextLevels.size() >= 3) {
                        badgeNext3.setVisibility(View.VISIBLE);
                        badgeNext3.setImageResource(MemberLevel.valueOf(nextLevels.get(2)).resource());
                    } else {
                        badgeNext3.setVisibility(View.INVISIBLE);
                    }

                    // display the saved amount as currency
                    TextView savingsAmount = (TextView) getView().findViewById(R.id.savings_saving_amount);
                    // The currency format follows the device's default locale, so an amount of
                    // 42.5 shows as $42.50 in a US locale.
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    savingsAmount.setText(format.format(amount));
                }
            }

            public void error(String message) {
            }
        });
    }
}
