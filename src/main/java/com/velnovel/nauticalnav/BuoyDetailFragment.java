/*
 * Shows one buoy's latest report. newInstance stores the Buoy in the fragment's arguments, and
 * onCreateView reads it back, logs a screen view when analytics is on, and fills each text view
 * from the buoy's string fields. Distance and bearing are measured from the user position last
 * stored in Prefs to the buoy, and Prefs.useMetric picks which temperature strings are shown. Any
 * exception while filling is caught, shown as a toast and logged, and the inflated view is still
 * returned.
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

public class BuoyDetailFragment extends Fragment
{
    /**
     * Filled from the arguments in onCreateView, so it stays null until the view is created.
     */
    public Buoy buoy;

    // Setup Firebase analytics
    private FirebaseAnalytics analytics;

    /**
     * Creates a fragment that shows the details of the specified buoy.
     */
    public static BuoyDetailFragment newInstance(Buoy buoy)
    {
        BuoyDetailFragment fragment = new BuoyDetailFragment();
        // Kept in the arguments, which the system hands back when it recreates the fragment
        Bundle args = new Bundle();
        // This key must match the one read back in onCreateView.
        args.putSerializable("buoy", buoy);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates the view of the fragment.
     */
    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(
            R.layout.fragment_buoy_detail, container, false);

        analytics = FirebaseAnalytics.getInstance(this.getActivity());

        try
        {
            // A fragment built without newInstance has no arguments, so this throws and control
            // goes straight to the catch block.
            buoy = (Buoy) getArguments().getSerializable("buoy");

            // Log screen show event
            if (Config.analyticsEnabled)
            {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BuoyDetailFragment");
                // Logged before any view is filled, so the event counts even if filling fails
                // later.
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            }

            // Set the buoy number at top
            ((TextView) view.findViewById(R.id.lbl_buoy_id))
                .setText("Station " + buoy.stationId);

            // Prepare distance and bearing info
            LatLng p1 = new LatLng(buoy.latitude, buoy.longitude);
            LatLng p2 = new LatLng(Prefs.lastLat, Prefs.lastLng);

            // Argument order matters: the bearing runs from p2 (user) toward p1 (buoy). The cast
            // truncates, so 359.7 becomes 359.
            int bearing = (int) GeoUtils.bearingBetween(p2, p1);
            double distance = GeoUtils.distanceMeters(p2, p1);

            DecimalFormat df = new DecimalFormat("0.00");

            // Set buoy info text
            StringBuilder sb = new StringBuilder();

            // With no name, the text begins directly with the distance line.
            if (buoy.name != null && buoy.name.length() > 0)
                sb.append(buoy.name).append("\n");

            // Dividing meters by 1852 gives nautical miles, so 3704 m shows as "2.00 NM, "
            // followed by, for example, "NE at 45°".
            sb.append("Distance: ").append(df.format(distance / 1852.0)).append(" NM, ")
                .append(GeoUtils.compassPoint(bearing))
                .append(" at ").append(String.valueOf(bearing)).append('\u00B0')
                .append("\nLocation: ");

            // formatDms drops the sign, so the hemisphere letter carries it: latitude -33.5 prints
            // as 33° 30' 0" S.
            sb.append(String.format("%s %s, %s %s",
                GeoUtils.formatDms((float) buoy.latitude),
                buoy.latitude >= 0 ? 'N' : 'S',
                GeoUtils.formatDms((float) buoy.longitude),
                buoy.longitude >= 0 ? 'E' : 'W'));

            ((TextView) view.findViewById(R.id.buoy_name)).setText(sb.toString());

            // Temperatures are not converted here; the metric switch only picks the Celsius
            // strings the Buoy already holds.
            String unit = "°F";
            String str_airTemp = buoy.airTempF;
            String str_waterTemp = buoy.waterTempF;
            String str_dewPoint = buoy.dewPointF;

            if (Prefs.useMetric)
            {
                unit = "°C";
                str_airTemp = buoy.airTempC;
                str_waterTemp = buoy.waterTempC;
                str_dewPoint = buoy.dewPointC;
            }

            // Set date/time valid
            ((TextView) view.findViewById(R.id.lbl_buoy_valid))
                .setText(String.format("Report Time: %s UTC", buoy.reportTime));

            // Set air temperature
            ((TextView) view.findViewById(R.id.obs_air_temp))
                .setText(str_airTemp == null || str_airTemp.isEmpty() ||
                    str_airTemp.equals("MM") ? "-" : str_airTemp + unit);

            // Set water temperature
            ((TextView) view.findViewById(R.id.obs_water_temp))
                .setText(str_waterTemp == null || str_waterTemp.isEmpty() ||
                    str_waterTemp.equals("MM") ? "-" : str_waterTemp + unit);

            // Set dew point temperature
            ((TextView) view.findViewById(R.id.obs_dew_point))
                .setText(str_dewPoint == null || str_dewPoint.isEmpty() ||
                    str_dewPoint.equals("MM") ? "-" : str_dewPoint + unit);

            // Set air pressure with its trend
            String pressureText = "-";
            // Null, empty and "MM" values all count as missing and show as "-", here and in each
            // field below.
            if (buoy.pressure != null && !buoy.pressure.isEmpty() && !buoy.pressure.equals("MM"))
            {
                String trend = "";
                if (buoy.pressureTrend != null && !buoy.pressureTrend.isEmpty() &&
                    !buoy.pressureTrend.equals("MM"))
                {
                    // A non-numeric trend throws here and jumps to the catch block, leaving the
                    // later fields unset.
                    double change = Double.parseDouble(buoy.pressureTrend);
                    if (change == 0.0)
                        trend = " (steady)";
                    else if (change > 0.0)
                        trend = " (+" + String.valueOf(change) + "mb)";
                    else
                        trend = " (" + String.valueOf(change) + "mb)";
                }
                // String.valueOf on a double adds a decimal, so pressure "1013.2" with trend "2"
                // gives "1013.2mb (+2.0mb)", and trend "0" gives "1013.2mb (steady)".
                pressureText = String.format("%smb%s", buoy.pressure, trend);
            }
            ((TextView) view.findViewById(R.id.obs_pressure)).setText(pressureText);

            // Show average wind speed and gusts
            ((TextView) view.findViewById(R.id.obs_wind)).setText(
                buoy.windDirection == null || buoy.windDirection.isEmpty() ||
                    buoy.windDirection.equals("MM") ? "-" :
                    String.format("%s (%s°)%s%s",
                        GeoUtils.compassPoint(Double.parseDouble(buoy.windDirection)),
                        buoy.windDirection,
                        buoy.windSpeed == null || buoy.windSpeed.isEmpty() ||
                            buoy.windSpeed.equals("MM") ? "" :
                            " at " + buoy.windSpeed + " kn.",
                        buoy.windGusts == null || buoy.windGusts.isEmpty() ||
                            buoy.windGusts.equals("MM") ? "" :
                            " Gusts at " + buoy.windGusts + " kn."));

            // Set wave height
            ((TextView) view.findViewById(R.id.obs_wave_height)).setText(
                buoy.waveHeight == null || buoy.waveHeight.isEmpty() ||
                    buoy.waveHeight.equals("MM") ? "-" : buoy.waveHeight + "m");

            // Set average wave direction
            ((TextView) view.findViewById(R.id.obs_wave_avg_dir)).setText(
                buoy.waveAvgDir == null || buoy.waveAvgDir.isEmpty() ||
                    buoy.waveAvgDir.equals("MM") ? "-" :
                    GeoUtils.compassPoint(Double.parseDouble(buoy.waveAvgDir)) +
                        " (" + buoy.waveAvgDir + "°)");

            // Set average wave period
            ((TextView) view.findViewById(R.id.obs_wave_avg_period)).setText(
                buoy.waveAvgPeriod == null || buoy.waveAvgPeriod.isEmpty() ||
                    buoy.waveAvgPeriod.equals("MM") ? "-" : buoy.waveAvgPeriod + "s");

            // Set dominant wave period
            ((TextView) view.findViewById(R.id.obs_wave_dom_period)).setText(
                buoy.waveDomPeriod == null || buoy.waveDomPeriod.isEmpty() ||
                    buoy.waveDomPeriod.equals("MM") ? "-" : buoy.waveDomPeriod + "s");
        }
        catch (Exception ex)
        {
            // Fields set before the failure stay filled, and the rest keep their layout defaults.
            Toast.makeText(App.activity, "Error while loading buoy details.",
                Toast.LENGTH_SHORT).show();

            AppLogger.logMessage("loading buoy details: " + GeoUtils.stackTraceToString(ex));
        }

        // Returned even after a failure, so the screen still appears.
        return view;
    }

    /**
     * Both lifecycle overrides only call the base class. Nothing needs saving because the buoy is
     * reread from the arguments.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
