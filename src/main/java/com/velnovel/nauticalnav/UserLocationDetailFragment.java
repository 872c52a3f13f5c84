/*
 * Shows a detail panel for another boater's reported location. newInstance packs the UserLocation
 * into the fragment's arguments, and onCreateView reads it back to fill the layout. The panel
 * shows the boat name, position in degrees-minutes-seconds with hemisphere letters, distance and
 * bearing from the user's last saved position, speed in knots, course and report time. Any
 * exception while filling shows a toast and logs the stack trace, and the view is returned with
 * whatever fields were set before the failure.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows user location details.
 */
public class UserLocationDetailFragment extends Fragment {
    /**
     * Reassigned from the arguments in onCreateView, so a value set from outside is overwritten
     * there.
     */
    public UserLocation userLocation;
    private FirebaseAnalytics analytics;

    /**
     * Creates the fragment for the given user location.
     *
     * @return The new fragment.
     */
    public static UserLocationDetailFragment newInstance(UserLocation userLocation) {
        UserLocationDetailFragment fragment = new UserLocationDetailFragment();
        // Kept in the arguments, which the system hands back when it recreates the fragment
        Bundle args = new Bundle();
        args.putSerializable("userLocation", userLocation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default constructor.
     */
    public UserLocationDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_location_detail, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        try {
            // A fragment created without newInstance has no arguments, and the resulting exception
            // lands in the catch below.
            userLocation = (UserLocation) getArguments().getSerializable("userLocation");
            // Analytics events are sent only when Config.isDebug is true.
            if (Config.isDebug) {
                Bundle bundleIn = new Bundle();
                bundleIn.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundleIn.putString(FirebaseAnalytics.Param.ITEM_NAME, "UserLocationDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundleIn);
            }


            // Null and empty names both fall back to the default string resource.
            if (userLocation.boatName != null && !userLocation.boatName.isEmpty()) {
                TextView boatName = view.findViewById(R.id.lbl_boat_name);
                boatName.setText(userLocation.boatName);
            } else {
                TextView boatName = view.findViewById(R.id.lbl_boat_name);
                boatName.setText(R.string.boatname_empty_default);
            }

            LatLng boatLatLng = new LatLng(userLocation.latitude, userLocation.longitude);
            // Distance and bearing are measured from the last position saved in Prefs, not from a
            // live fix.
            LatLng userLatLng = new LatLng(Prefs.lastLat, Prefs.lastLng);

            // The bearing is truncated to whole degrees before formatting, so the "0.0" pattern
            // always shows .0; for example, 47.8 becomes "47.0".
            int bearing = (int) GeoUtils.bearingBetween(userLatLng, boatLatLng);
            // Metres divided by 1852 give nautical miles, so 3704 m shows as 2.00 NM.
            double distanceNm = GeoUtils.distanceMeters(userLatLng, boatLatLng) / 1852.0;
            // Converts metres per second to knots: 5 m/s gives 9.7192, shown as 9.7 kn.
            double speedKn = userLocation.speed * 1.94384;
            DecimalFormat decimalFormat2 = new DecimalFormat("0.00");
            DecimalFormat decimalFormat1 = new DecimalFormat("0.0");

            String latText = GeoUtils.formatDms((float) userLocation.latitude);
            String longText = GeoUtils.formatDms((float) userLocation.longitude);
            // The hemisphere letter comes from the sign; zero counts as north and east.
            char latDir= userLocation.latitude >= 0 ? 'N' : 'S';
            char lngDir= userLocation.longitude >= 0 ? 'E' : 'W';

            TextView obsBoatLatLng = view.findViewById(R.id.obs_boat_location);
            obsBoatLatLng.setText(String.format("%s %s, %s %s", latText, latDir, longText, lngDir));

            TextView obsBoatDist = view.findViewById(R.id.obs_boat_distance);
            obsBoatDist.setText(String.format("%s NM at %s°", decimalFormat2.format(distanceNm), decimalFormat1.format(bearing)));

            TextView obsBoatSpeed = view.findViewById(R.id.obs_boat_speed);
            obsBoatSpeed.setText(decimalFormat1.format(speedKn) + " kn");

            TextView obsBoatCourse = view.findViewById(R.id.obs_boat_bearing);
            // Adding 0.5 and truncating rounds a non-negative course to whole degrees, so 123.6
            // becomes 124.
            obsBoatCourse.setText(String.valueOf((int) (userLocation.bearing + 0.5)) + "°");

            // Date

            final Date date = new Date(userLocation.timestamp);
            // The timestamp is read as milliseconds since the epoch and shown in the device's time
            // zone, as the month, day, 12-hour time and zone name.
            SimpleDateFormat df = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
            df.setTimeZone(TimeZone.getDefault());

            TextView lblReportValid = view.findViewById(R.id.lbl_boat_report_valid);
            lblReportValid.setText("Updated: " + df.format(date));
        } catch (Exception exception) {
            // The toast uses App.activity rather than this fragment's own activity.
            Toast.makeText(App.activity, "Error while loading boater location details.", Toast.LENGTH_SHORT).show();
            AppLogger.logMessage("loading user loc details: " + GeoUtils.stackTraceToString(exception));
        }

        return view;
    }

    @Override
    public void onPause() {
        // Both lifecycle overrides only call through to super.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
