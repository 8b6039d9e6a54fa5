package com.cytalio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Watson;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.SupportMapFragment;
import com.cytalio.db.QbotData;
import com.cytalio.model.Market;
import com.quatetec.R;

import java.util.List;

/**
 * Supports the Sort dialog.
 */
public class SortFragment
    extends SherlockDialogFragment {

    /**
     * Creates a new Dialog according to the requirements for sorting search results.
     *
     * @param savedInstanceState
     * @return The created dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the AlertDialog supplies its own container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_sort, null);

        // Final so the Map button's listener can dismiss it.
        final Dialog dialog = new AlertDialog.Builder(getActivity())
            .setView(view)
            .create();

        Button mapButton = (Button) view.findViewById(R.id.button_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The hosting activity must implement QbotFragmentHost, or this cast throws
                // ClassCastException.
                QbotFragmentHost fragmentHost = (QbotFragmentHost) getActivity();

                // The map fragment puts the home menu on the action bar, and this dialog closes.
                SupportMapFragment mapFragment = new HomeMenuMapFragment();

                List<Market> markets = QbotData.instance(getActivity()).markets();
                Market market = markets.get(0);

                fragmentHost.showFragment(mapFragment, false, false);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The map that the Map button shows, with the home menu. ActionBarSherlock asks only fragments
     * that implement its listener for their options menu.
     */
    public static class HomeMenuMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener {

        public HomeMenuMapFragment() {
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.home, menu);
        }
    }
}
