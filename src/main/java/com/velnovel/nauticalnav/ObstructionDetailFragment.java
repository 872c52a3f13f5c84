/*
 * Detail screen for one obstruction. It reads the Obstruction from its arguments and optionally
 * logs a view event. It then fills labels with the id, type, position, distance and bearing from
 * the last stored user position, accuracy, and optional depth, year sunk and history. Depth and
 * year rows become visible only when they have values. Any exception while filling the form shows
 * a toast and is logged, and the partly filled view is still returned.
 */
package com.velnovel.nauticalnav;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;

public class ObstructionDetailFragment extends Fragment {
    private FirebaseAnalytics analytics;
    /**
     * Set from the arguments in onCreateView, so it depends on the fragment having been built
     * through newInstance.
     */
    Obstruction obstruction;

    /**
     * The obstruction is kept in the arguments Bundle, which the system hands back when it
     * recreates the fragment.
     */
    public static ObstructionDetailFragment newInstance(Obstruction obst) {
        ObstructionDetailFragment fragment = new ObstructionDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("obstruction", obst);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state travels only
     * through the arguments Bundle.
     */
    public ObstructionDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_obstruction_detail, container, false);

        analytics = FirebaseAnalytics.getInstance(this.getActivity());
        try {
            // A missing Bundle or entry leads to an exception that the catch block below handles,
            // not a crash.
            obstruction = (Obstruction) getArguments().getSerializable("obstruction");

            if (Config.analyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ObstrDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }

            // Set the data on the form!
            LatLng obstAt = new LatLng(obstruction.latitude, obstruction.longitude);
            // Distance and bearing are measured from Prefs.lastLat/lastLng, the last stored
            // position, not a fresh fix.
            LatLng currentLocation = new LatLng(Prefs.lastLat, Prefs.lastLng);

            // Used for the distance: meters are divided by 1852 to give nautical miles, so 3704 m
            // shows as "2.00 NM".
            DecimalFormat df2 = new DecimalFormat("0.00");
            // The bearing is truncated to whole degrees, so 271.9 shows as 271, and compassPoint
            // receives that same truncated value.
            int bearing = (int)GeoUtils.bearingBetween(currentLocation, obstAt);

            ((TextView) rootView.findViewById(R.id.lbl_wreck_id)).
                    setText("Obstruction " + obstruction.obstructionId);

            ((TextView) rootView.findViewById(R.id.wreck_type)).setText(obstruction.type);

            ((TextView) rootView.findViewById(R.id.wreck_location)).setText(
                String.format("%s %s, %s %s",
                    GeoUtils.formatDms((float)obstruction.latitude), obstruction.latitude >= 0 ? 'N' : 'S',
                    GeoUtils.formatDms((float)obstruction.longitude), obstruction.longitude >= 0 ? 'E' : 'W')
            );

            ((TextView) rootView.findViewById(R.id.wreck_distance)).setText(
                    String.format(
                    "%s NM, %s at %s\u00B0",
                    df2.format(GeoUtils.distanceMeters(currentLocation, obstAt) / 1852.0),
                     GeoUtils.compassPoint(bearing),
                     String.valueOf(bearing))
            );

            ((TextView) rootView.findViewById(R.id.wreck_accuracy)).setText(
                    obstruction.accuracy + (obstruction.accuracyNote != null ? " (" + obstruction.accuracyNote + ")" : ""));

            // A depth of 0 is treated as unreported and leaves the depth rows hidden. With no
            // unit, "m" is appended directly, so 12.5 shows as "12.5m", while unit "ft" gives
            // "12.5 ft".
            if (obstruction.depth != 0) {
                rootView.findViewById(R.id.lbl_wreck_depth).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.wreck_depth).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.wreck_depth)).setText(String.valueOf(obstruction.depth) + (obstruction.depthUnit != null ? " " + obstruction.depthUnit : "m"));
            }

            // A null year keeps both year rows hidden.
            if (obstruction.yearSunk != null) {
                rootView.findViewById(R.id.lbl_wreck_year_sunk).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.wreck_year_sunk).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.wreck_year_sunk)).setText(obstruction.yearSunk);
            }

            ((TextView) rootView.findViewById(R.id.wreck_history)).setText(obstruction.history == null ? "Not reported." : obstruction.history);

        } catch (Exception ex) {
            // Labels set before the failure keep their values, and the rest keep their layout
            // defaults.
            Toast.makeText(App.activity, "Error while loading obstruction details.", Toast.LENGTH_SHORT ).show();
            AppLogger.logMessage("obstruction Fragment: " + GeoUtils.stackTraceToString(ex));
        }
        return rootView;
    }
}
