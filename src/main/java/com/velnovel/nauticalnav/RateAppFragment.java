/*
 * Shows the rate-the-app layout and pushes a scheduled rating prompt back whenever the screen is
 * paused.
 */
package com.velnovel.nauticalnav;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_rate_app, container, false);
    }

    /**
     * Sets the prompt to 7 days from now, not 7 days after the old date.
     */
    private void postponeRating() {
        Date when = new Date();
        when.setTime(when.getTime() + TimeUnit.DAYS.toMillis(7));
        Prefs.showRateAppAt = when;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only an existing schedule is moved; a null showRateAppAt stays null.
        if (Prefs.showRateAppAt != null)
            postponeRating();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
