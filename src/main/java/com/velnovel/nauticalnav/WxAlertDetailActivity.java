/*
 * Shows one weather alert in detail. onCreate reads the "pos" extra, takes that entry from the
 * shared WeatherAlerts.alerts list and calls bindAlert. bindAlert fills the text views and picks
 * the header colour and icon from the event name, which is matched against warning and watch regex
 * patterns held in string resources. A child result of 99 is passed back with setResult(99) before
 * this screen finishes, so the screens that opened it close as well.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WxAlertDetailActivity extends Activity 
{
	private FirebaseAnalytics analytics;
    /**
     * Set in onCreate before bindAlert runs; bindAlert reads it without a null check.
     */
    WeatherAlert alert;

    /** Called to bind data to view. */
    void bindAlert() {
    	((TextView)this.findViewById(R.id.alert_type)).setText(alert.event);
    	((TextView)this.findViewById(R.id.alert_title)).setText(alert.title);
    	((TextView)this.findViewById(R.id.alert_area)).setText(alert.areaDesc);
    	((TextView)this.findViewById(R.id.alert_bulletin)).setText(this.alert.bulletin);
    	// When the instruction is null or empty, both its label and its value are hidden.
    	if(alert.instruction == null || alert.instruction.isEmpty()) {
    		((TextView)this.findViewById(R.id.lbl_instruction)).setVisibility(View.GONE);
    		((TextView)this.findViewById(R.id.alert_instruction)).setVisibility(View.GONE);
    	}else{
    		((TextView)this.findViewById(R.id.alert_instruction)).setText(this.alert.instruction);
    	}
    	   	
    	// Style the header based on type of alert.
    	RelativeLayout header = (RelativeLayout)WxAlertDetailActivity.this.findViewById(R.id.alert_header);
    	ImageView icon = (ImageView)WxAlertDetailActivity.this.findViewById(R.id.alert_icon);
    	// String.matches needs the whole event name to match the pattern. Warning is tested first,
    	// so a name matching both patterns is shown red. A name matching neither gets the blue
    	// default style.
    	if(alert.event.matches(this.getString(R.string.nws_warning_pattern))) {
    		header.setBackgroundResource(R.drawable.container_red);
    		icon.setImageResource(R.drawable.icon_alert_warning);
    	}
    	else if(alert.event.matches(this.getString(R.string.nws_watch_pattern))) {
    		header.setBackgroundResource(R.drawable.container_yellow);
    		icon.setImageResource(R.drawable.icon_alert_watch);
    	}
    	else{
    		header.setBackgroundResource(R.drawable.container_blue);
    		icon.setImageResource(R.drawable.icon_alert_default);
    	}
    }
    	
    @Override
    protected void onActivityResult(
    int requestCode, int resultCode, Intent data) {
        if(resultCode == 99) {
        	// Forwarding 99 lets the screen that opened this one close as well.
        	this.setResult(99);
            this.finish();
        }
    }   
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.setContentView(R.layout.activity_wx_alert_detail);
		
		if(Config.isDebug) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertDetailActivity");
			this.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		}

		Bundle extras = this.getIntent().getExtras();
		// Bundle.getInt returns 0 when "pos" is absent, which shows the first alert.
		int pos = extras.getInt("pos");
        this.alert = WeatherAlerts.alerts.get(pos);
        this.bindAlert();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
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
