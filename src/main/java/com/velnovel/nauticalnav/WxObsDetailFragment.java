/*
 * Fills the observation detail screen from WxObsManager.currentObs and recolors the activity's
 * observation control while the fragment is active. onCreateView logs a screen view when analytics
 * is enabled, converts units, and formats each reading, showing "-" for any value that is NaN. Any
 * exception while filling the view shows a toast and logs the stack trace, and the partly filled
 * layout is still returned.
 */
package com.velnovel.nauticalnav;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class WxObsDetailFragment extends Fragment {
    /**
     * This view is found in the activity, not in this fragment's layout; onPause and onResume
     * change its background.
     */
    private View obsControl;
    private FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wxobs_detail, container, false);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        try {
            // Log the screen view.
            if(Config.analyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxObsDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }

            // Must be set here before onPause or onResume run, because both of them use it.
            obsControl = App.activity.findViewById(R.id.ctrl_obs);

            WxObservation obs = WxObsManager.currentObs;

            ImageView icon = rootView.findViewById(R.id.obs_icon);

            icon.setBackgroundResource(obs.getIconResource());

            TextView weatherText = rootView.findViewById(R.id.obs_weather_text);
            weatherText.setText(obs.getSummary());

            double temperature = obs.tempF;
            double feelsLike = obs.getFeelsLikeFahrenheit();
            double visibility = obs.visibilityMiles;
            double windSpeed = obs.windSpeedMph;
            double windGust = obs.windGustMph;
            double dewPoint = obs.dewPointF;
            String visUnit;

            // Converts mph to knots: 20 mph times 0.868976 gives about 17.4 kn. Wind is shown in
            // knots in both unit systems.
            if(!Double.isNaN(windSpeed))
                windSpeed *= 0.868976D;
            if(!Double.isNaN(windGust))
                windGust *= 0.868976D;


            String windUnit = "kn", tempUnit;
            // Metric uses the stored Celsius readings instead of converting, and converts
            // visibility from miles to kilometers, so 10 mi becomes about 16.09 km.
            if (Prefs.useMetric) {
                tempUnit = "\u00B0C";
                temperature = obs.tempC;
                dewPoint = obs.dewPointC;
                feelsLike = obs.getFeelsLikeCelsius();
                visUnit = "km";
                if(!Double.isNaN(visibility))
                    visibility *= 1.60934;

            } else {
                tempUnit = "\u00B0F";
                visUnit = "mi";
            }

            TextView temp = rootView.findViewById(R.id.obs_temperature);
            if(!Double.isNaN(temperature)) {
                // The int cast truncates toward zero, so 72.9 shows as 72 and -3.7 shows as -3.
                temp.setText(String.valueOf((int) temperature) + tempUnit);
            }
            else{
                temp.setText("-");
            }

            TextView feel = rootView.findViewById(R.id.obs_feels_like);
            if(!Double.isNaN(feelsLike)) {
                feel.setText(String.valueOf((int) feelsLike) + tempUnit);
            }
            else{
                feel.setText("-");
            }

            TextView dew = rootView.findViewById(R.id.obs_dew_point);
            if(!Double.isNaN(dewPoint)) {
                dew.setText(String.valueOf((int) dewPoint) + tempUnit);
            }
            else{
                dew.setText("-");
            }

            TextView humidity = rootView.findViewById(R.id.obs_humidity);
            if(!Double.isNaN(obs.humidity)) {
                humidity.setText(String.valueOf((int) obs.humidity) + "%");
            }
            else{
                humidity.setText("-");
            }

            TextView vis = rootView.findViewById(R.id.obs_visibility);
            // Zero or negative visibility is shown as "-", the same as a missing value.
            if(!Double.isNaN(visibility)  && visibility > 0) {
                vis.setText(String.valueOf((int) visibility) + " " + visUnit);
            }
            else{
                vis.setText("-");
            }

            // create wind text
            TextView wind = rootView.findViewById(R.id.obs_wind);
            StringBuilder windBuilder = new StringBuilder();
            if(!Double.isNaN(windSpeed)) {
                // A speed of exactly 0 shows "Calm". The degrees in brackets are added only for a
                // direction of 0 or more, which leaves out NaN; 270 at 15 kn appends " (270°) at
                // 15 kn" after the compass point.
                if (windSpeed > 0) {
                    windBuilder.append(GeoUtils.compassPoint(obs.windDirection));
                    if (obs.windDirection >= 0) {
                        windBuilder.append(" (");
                        windBuilder.append((int) obs.windDirection);
                        windBuilder.append("\u00B0)");
                    }

                    windBuilder.append(" at ");
                    windBuilder.append((int) windSpeed);
                    windBuilder.append(" ");
                    windBuilder.append(windUnit);

                } else {
                    windBuilder.append("Calm");
                }
            }
            else{
                windBuilder.append("-");
            }
            wind.setText(windBuilder.toString());

            // create wind gust text
            if(!Double.isNaN(windGust) && windGust > 0) {
                // The gust label and value are made visible only for a positive gust; otherwise
                // the layout's own visibility for them is kept.
                rootView.findViewById(R.id.lbl_obs_wind_gust).setVisibility(View.VISIBLE);
                TextView windGustText = rootView.findViewById(R.id.obs_wind_gust);
                windGustText.setText(String.valueOf((int) windGust + " " + windUnit));
                windGustText.setVisibility(View.VISIBLE);
            }

            Location stationLocation = new Location("obsstn");
            stationLocation.setLatitude(obs.latitude);
            stationLocation.setLongitude(obs.longitude);

            // The observation time is shown in the device's time zone and locale, as month
            // abbreviation, day, 12-hour time and zone name.
            TimeZone timeZone = TimeZone.getDefault();
            SimpleDateFormat df = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
            df.setTimeZone(timeZone);
            DecimalFormat decFormat = new DecimalFormat("0.0");

            // distanceTo returns meters, which are divided by 1000 for km or 1609.34 for miles and
            // shown with one decimal, so 16093.4 m gives "10.0". The unit label reuses visUnit, so
            // it matches the selected unit system.
            String stationDistance = decFormat.format(stationLocation.distanceTo(MapController.lastLocation) / (Prefs.useMetric ? 1000.0f : 1609.34f));
            String reportedBy = String.format("Updated %s by %s\nreporting station (%s %s away)", df.format(obs.observedAt), obs.stationName, stationDistance, visUnit);
            TextView rptdBy = rootView.findViewById(R.id.lbl_reportedBy);
            rptdBy.setText(reportedBy);
        }catch(Exception e){
            // This catch also covers a missing observation or a missing view, as well as
            // formatting errors.
            Toast.makeText(App.activity, "Error while loading weather details.", Toast.LENGTH_SHORT).show();
            AppLogger.logMessage("obs Fragment: " + GeoUtils.stackTraceToString(e));
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The control gets the transparent blue background when the fragment pauses and the green
        // one in onResume.
        obsControl.setBackgroundResource(R.drawable.container_blue_trans);
    }

    @Override
    public void onResume() {
        super.onResume();
        obsControl.setBackgroundResource(R.drawable.container_green);
    }
}
