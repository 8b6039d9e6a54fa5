package com.cytalio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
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

        // Final so the map fragment's callback can dismiss it.
        final Dialog dialog = new AlertDialog.Builder(getActivity())
            .setView(view)
            .create();

        Button mapButton = (Button) view.findViewById(R.id.button_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The hosting activity must implement QbotFragmentHost, or this cast throws
                // ClassCastException.
                QbotFragmentHost fragmentHost = (QbotFragmentHost) getActivity();

                // This dialog is dismissed only when the map fragment creates its options menu,
                // which also puts the home menu on the action bar.
                SupportMapFragment mapFragment = new SupportMapFragment() {
                    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                        inflater.inflate(R.menu.home, menu);
                        dialog.dismiss();
                    }
                };

                List<Market> markets = QbotData.instance(getActivity()).markets();
                Market market = markets.get(0);

                fragmentHost.showFragment(mapFragment, false, false);
            }
        });

        return dialog;
    }
}
