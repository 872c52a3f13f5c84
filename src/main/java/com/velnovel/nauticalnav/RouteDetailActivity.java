/*
 * Shows the current route from RouteManager. An empty leg list shows the no-route panel and hides
 * the detail and distance panels. Otherwise the total distance is shown with two decimals and the
 * legs are listed through a RouteAdapter. Clearing the route empties RouteManager, refreshes the
 * view, and saves the serialized waypoints through Prefs.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;

public class RouteDetailActivity extends Activity {
    ListView legsListView;
    private FirebaseAnalytics analytics;

    /**
     * Rebuilds the view from RouteManager.legs. Example: a total of 12.3456 shows as "Total
     * Distance: 12.35 NM".
     */
    public void refreshRouteView()
    {
        if (RouteManager.legs.size()==0)
        {
            findViewById(R.id.sv_no_route).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_route_details).setVisibility(View.GONE);
            findViewById(R.id.rl_route_distance).setVisibility(View.GONE);
        }
        else
        {
            DecimalFormat df = new DecimalFormat("0.00");
            ((TextView)findViewById(R.id.lbl_route_distance)).setText(String.format("Total Distance: %s NM", df.format(RouteManager.getTotalDistance())) );


            // A new adapter over the live legs list is built on each refresh.
            RouteAdapter routeLegAdapter = new RouteAdapter (this, R.layout.route_detail_list_item, RouteManager.legs);
            legsListView = (ListView)findViewById(R.id.lv_route_legs);
            legsListView.setAdapter(routeLegAdapter);
        }
    }


    /**
     * The route is cleared first, so the refresh shows the empty panel and the serialized
     * waypoints stored in Prefs reflect the empty route. Saving writes it to storage at once.
     */
    public void clearRoute(View view) {

        RouteManager.clearRoute();
        refreshRouteView();
        Prefs.route = RouteManager.serializeWaypoints();
        Prefs.save();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child result of 99 closes this screen as well.
        if (resultCode == 99)
            finish();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_route_detail);


        if (Config.isDebug) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "RouteDetailActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        AdLoader.loadAds(this);



        // Fills the view once the layout is set, since refreshRouteView looks up its views by id.
        refreshRouteView();



    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Prefs.subscribedAdFree) {
            FrameLayout adContainer = (FrameLayout)findViewById(R.id.ad_container);
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }
    }




    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
