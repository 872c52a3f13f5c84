/*
 * Lists the current weather alerts from the shared WeatherAlerts.alerts list through
 * AlertListAdapter. Tapping a row opens WxAlertDetailActivity with the row position in the "pos"
 * extra, and the detail screen uses that position to index the same list. A child result of 99
 * closes this list too.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WxAlertActivity extends Activity implements AdapterView.OnItemClickListener
{
	private FirebaseAnalytics analytics;
    ListView alertList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.analytics = FirebaseAnalytics.getInstance(this);
		this.setContentView(R.layout.wx_alert_layout);
		
		if(Config.isDebug) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertActivity");	
			this.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		}
		
		this.setupList();
	}
	
    void setupList() {
        AlertListAdapter alertListAdapter = new AlertListAdapter(
        this, R.layout.wx_alert_list_item, WeatherAlerts.alerts);
        this.alertList = (ListView)this.findViewById(R.id.alert_list);
        alertList.setAdapter(alertListAdapter);
        alertList.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult (
    int requestCode, int resultCode, Intent data) {
        // Only result 99 closes the list; any other result returns to it.
        if(resultCode == 99) {
            this.finish();
        }
    }   
   
    @Override
    public void onItemClick( AdapterView< ? > adapter, View v, int pos, long id ) {
         Intent detail = new Intent(this, WxAlertDetailActivity.class);
         // The detail screen looks up its alert with this index, so the list must not change
         // between the tap and the detail screen's onCreate.
         detail.putExtra("pos", pos);
         this.startActivityForResult(detail, 0);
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
