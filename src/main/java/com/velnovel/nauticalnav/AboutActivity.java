package com.velnovel.nauticalnav;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends Activity {

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.analytics = FirebaseAnalytics.getInstance(this);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_about);

        // Log this view in Analytics
        if (Config.isDebug) {
            Bundle item = new Bundle();
            item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            item.putString(FirebaseAnalytics.Param.ITEM_NAME, "AboutActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, item);
        }

        // Populate the view
        AdLoader.loadAds(this);
        ImageView returnButton = (ImageView) findViewById(R.id.settings_button);
        returnButton.setImageResource(R.drawable.icon_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 99 goes back to the starting activity when it was launched for a
                // result.
                setResult(99);
                finish();
            }
        });
        // Get the app version
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText("Version: "+App.versionName);
        // Get the copyright notice with the current year
        TextView copyright = (TextView) findViewById(R.id.about_copyright);
        // The "yyyy" pattern yields only the four-digit current year.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        copyright.setText("\u00a9 Copyright Example Charts "+sdf.format(new Date()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hide the ad container for ad-free users
        if (Prefs.subscribedAdFree) {
            // Because this runs in onResume, Prefs.subscribedAdFree is checked again on every
            // return to the screen; the null check covers layouts without this container.
            FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onStart and onStop only call through to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



}
