/*
 * Settings screen that shows and edits unit choices, location sharing, the boat (tag) name and the
 * GPS toggle. It writes changes straight into the static Prefs and saves them on every pause. It
 * also drives the ad-free subscription UI: for non-subscribers it registers a Billing listener
 * that caches product details for onRemoveAdsClick and updates the remove-ads button and text as
 * purchases change, and onResume asks Billing to reload purchases. Result code 99 is passed up the
 * stack by the return button and by onActivityResult. Several handlers also change map state held
 * in MapController, such as markers, tile sources and the legend.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsActivity extends Activity  
{
	private FirebaseAnalytics analytics;
	private EditText tagName;
	/**
	 * Holds the latest SKU map, keyed by SKU string. It stays null until the first onSkuDetails
	 * callback arrives, which onRemoveAdsClick checks for.
	 */
	private AtomicReference<HashMap<String, SkuDetails>> products = new AtomicReference<HashMap<String, SkuDetails>>();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.analytics = FirebaseAnalytics.getInstance(this);

		this.setContentView(R.layout.activity_settings);
		
		if(Config.isDebug) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SettingsActivity");		
			this.analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
		}
		
		// Subscription manager need to check subscription status when ad-free flag is not set.
		if(!Prefs.subscribedAdFree) {
			
			// Removing under the same key first keeps a single listener registered for this class,
			// even when the activity is created again.
			Billing.removeListener(SettingsActivity.class.getName());
			Billing.addListener(SettingsActivity.class.getName(), new Billing.BillingListener() {
						
				@Override
				public void onPurchasesUpdated(List<Purchase> purchases) {
					if(purchases == null) return;
						
					// Only the "mw_ad_free_monthly" SKU changes the UI; purchases of other SKUs
					// are ignored.
					for(Purchase p : purchases) {
						if(p.getSku().equals("mw_ad_free_monthly")) {
									
							// States 2 (pending), 1 (purchased) and 0 (unspecified) are handled.
							// Any other value leaves the UI unchanged. Only the purchased case
							// also empties and hides the ad container.
							switch(p.getPurchaseState()) {
								case 2: // Pending.
									findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
							        TextView txt = (TextView)findViewById(R.id.txt_remove_ads);
							        txt.setText("Ad-free subscription purchase is pending.");
									txt.setVisibility(View.VISIBLE);		
									break;
								case 1: // Purchased.
							        TextView txt2 = (TextView)findViewById(R.id.txt_remove_ads);
									txt2.setText("Thank you for subscribing. If you continue to see ads please restart the app.");
									txt2.setVisibility(View.VISIBLE);
									findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
									// Remove ads.
									FrameLayout adContainer = (FrameLayout)findViewById(R.id.ad_container);
									// The ad container may be missing from this layout, so it is
									// null-checked before being cleared.
									if(adContainer != null) {
										adContainer.removeAllViews();							
										adContainer.setVisibility(View.GONE);							        
									}
									break;
								case 0: // Unspecified state.
									findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
							        TextView txt3 = (TextView)findViewById(R.id.txt_remove_ads);
							        txt3.setText("Ad-free subscription purchase state is unknown.");
									txt3.setVisibility(View.VISIBLE);									
									break;
							}
						}
					}						
				}
	
				@Override
				public void onConnected() {
					// Unused.				
				}

				@Override
				public void onSkuDetails(List<SkuDetails> productDetailsList) {
					// The full map is built first and then published with a single set, so readers
					// never see a half-filled map. If two entries share a SKU, the later one wins.
					HashMap<String, SkuDetails> productsNew = new HashMap<String, SkuDetails>();
					for(SkuDetails product : productDetailsList) {
						productsNew.put(product.getSku(), product);
					}
					
					products.set(productsNew);						
				}					
			});
					
			// Query for Ad Free product.
			Billing.querySkuDetails();
			// The remove-ads button is shown only on this non-subscriber path.
			this.findViewById(R.id.btn_remove_ads).setVisibility(View.VISIBLE);
		}
		else{
			// This user is ad-free (subscriber).
			findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
			findViewById(R.id.txt_remove_ads).setVisibility(View.GONE);
		}
		
		// Also enable/disable based on current purchases, if any.
		List<Purchase> purchases = Billing.purchases.get();		
		// Uses purchases already cached in Billing so the UI is right before any callback arrives.
		// Only pending and unknown states are acted on here.
		for(Purchase p : purchases) {
			if(p.getSku().equals("mw_ad_free_monthly")) {
						
				switch(p.getPurchaseState()) {
					case 2: // Pending.
						findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
				        TextView txt = (TextView)findViewById(R.id.txt_remove_ads);
				        txt.setText("Ad-free subscription purchase is pending.");
						txt.setVisibility(View.VISIBLE);		
						break;
					case 0: // Unspecified state.
						findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
				        TextView txt3 = (TextView)findViewById(R.id.txt_remove_ads);
				        txt3.setText("Ad-free subscription purchase state is unknown.");
						txt3.setVisibility(View.VISIBLE);									
						break;
				}
			}
		}
		
		// Ad the ads.
		AdLoader.loadAds(this);
		
		ImageView settingsButton = (ImageView)findViewById(R.id.settings_button);
		settingsButton.setImageResource(R.drawable.icon_return);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				// Return back to main.
				SettingsActivity.this.setResult(99);
				SettingsActivity.this.finish();
			}
		});	
		
		// Setup toggle states.
		RadioButton encUnitOn = (RadioButton)this.findViewById(R.id.enc_metric_units_on);
		RadioButton encUnitOff = (RadioButton)this.findViewById(R.id.enc_metric_units_off);
		// Each preference is a pair of radio buttons; the current boolean value decides which one
		// of the pair is checked.
		if(Prefs.useEncMetric) encUnitOn.setChecked(true);
		else encUnitOff.setChecked(true);
		
		RadioButton useMetricUnitOn  = 
		(RadioButton)this.findViewById(R.id.metric_units_on);
		RadioButton useMetricUnitOff  = 
		(RadioButton)this.findViewById(R.id.metric_units_off);
		if(Prefs.useMetric) useMetricUnitOn.setChecked(true);
		else useMetricUnitOff.setChecked(true);		
				
		RadioButton shareLocationOn = (RadioButton)this.findViewById(R.id.share_location_on);
		RadioButton shareLocationOff = (RadioButton)this.findViewById(R.id.share_location_off);
		if(Prefs.shareLocation) shareLocationOn.setChecked(true);
		else shareLocationOff.setChecked(true);
		
		this.tagName = (EditText)this.findViewById(R.id.et_tagName);
		tagName.setText(Prefs.tagName);
		tagName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				
			    // Enter or D-pad centre on key-down commits the name and hides the keyboard.
			    // Returning true consumes the key so no newline reaches the field. Every other key
			    // returns false and is handled normally.
			    if(event.getAction() == KeyEvent.ACTION_DOWN 
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER 
                || keyCode == KeyEvent.KEYCODE_ENTER)) {
			    
					SettingsActivity.this.saveTagName();
					SettingsActivity.this.hideKeyboard();
					return true;
			    }
			    return false;
			}
		});
	}
    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
        Context.INPUT_METHOD_SERVICE);
       // Uses the tag field's window token; the flag value 0 requests no special hiding behaviour.
       imm.hideSoftInputFromWindow(this.tagName.getWindowToken(), 0);
    }
    
    private void saveTagName() {
    	// Trims the text and collapses each run of whitespace to one space, so "  Sea   Breeze "
    	// becomes "Sea Breeze".
    	String nText = this.tagName.getText().toString().trim().replaceAll("\\s+"," ");
    	this.tagName.setText(nText);
    	this.tagName.setCursorVisible(false);
    	this.tagName.setSelected(false);
    	// Restores the non-editing look that onTagNameClick replaced with the bordered one.
    	this.tagName.setBackgroundResource(R.drawable.container_trans);
        View clearButton = this.findViewById(R.id.btn_clear_tag_name);
    	clearButton.setVisibility(View.INVISIBLE);
        
    	// An unchanged name skips both the save and the toast.
    	if(Prefs.tagName.equals(nText)) {
        	return;
        }
    	
    	Prefs.tagName = nText;    	
    	Prefs.save();
    	
    	String message = "Boat name updated to: " + Prefs.tagName;
    	// An empty name, including one made only of spaces, counts as removing it.
    	if(Prefs.tagName.length() == 0) {
    		message = "Boat name removed.";
    	}
    	
    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    	toast.show();    	
    }
		
	public void clearTagName(View v) {
		// Only the text is cleared here; the change is saved when the user commits with Enter or
		// taps the screen background (onSettingsActivityClick).
		this.tagName.setText("");
	}
	
	public void onAboutClick(View v) {
		// The request code is not checked on return; only the result code matters.
		this.startActivityForResult(new Intent(this, AboutActivity.class), 0);
	}
	
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Any other result keeps this screen open.
        if(resultCode == 99) {
        	this.setResult(99);
        	this.finish();
        }
    }   
    
	public void onContactClick(View v) {
		Uri contact = Uri.parse("https://marinecharts.example/contact");		
		startActivity(new Intent(Intent.ACTION_VIEW, contact));
	}	
	
	/**
	 * The GPS radio buttons cannot switch GPS themselves. The dialog sends the user to the system
	 * location settings, and onResume re-syncs the toggle when they return.
	 */
	public void onGpsLocatingClick(final View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Location Settings");
		dialog.setMessage("GPS locating is managed in your device location settings. Proceed to settings now?");
		dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Open the device location settings.
				v.getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		dialog.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Restore the toggle to the current GPS state.
				RadioButton gpsLocation;
				// Re-checks the radio button that matches the real provider state, undoing the
				// user's tap.
				if(App.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					gpsLocation = (RadioButton)SettingsActivity.this.findViewById(R.id.gps_location_on);
				}else{
					gpsLocation = (RadioButton)SettingsActivity.this.findViewById(R.id.gps_location_off);
				}
				gpsLocation.setChecked(true);
				dialogInterface.cancel();
			}
		});
		dialog.show();
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Saving on every pause persists all the flags the click handlers set directly on Prefs.
    	Prefs.save();
    	
    	// Update WxObs views.
    	if(Prefs.wxobsEnabled) {
	    	// A refresh failure is swallowed so that leaving the screen still completes.
	    	try{
	    		WxObsManager.refreshView();
	    	}
	    	catch(Exception e){
	    		/// Ignore.
	    	}
    	}
    }

	public void onPrivacyClick(View v) {
		Uri contact = Uri.parse("https://marinecharts.example/appprivacy");		
		startActivity(new Intent(Intent.ACTION_VIEW, contact));
	}	
	public void onRemoveAdsClick(View view) {		
		HashMap<String,SkuDetails> prods = this.products.get();
		// The product is missing either because SKU details have not arrived yet or because this
		// SKU was not returned.
		if(prods == null || !prods.containsKey("mw_ad_free_monthly")) {
			Toast.makeText(App.activity, "Unable find selected product.", Toast.LENGTH_SHORT).show();
			return;
		}
				
		SkuDetails product = prods.get("mw_ad_free_monthly");
		Billing.launchPurchase(product);					
	}	
	
    @Override
	protected void onResume() {
		super.onResume();
		
		RadioButton gpsLocation;
		
		// This also runs after returning from the system location settings, so the toggle follows
		// the real GPS state.
		if(App.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsLocation = (RadioButton)this.findViewById(R.id.gps_location_on);
		}else{
			// GPS is off, so following has to be disabled.
			if(Prefs.followMe) {
				Prefs.followMe = false;
				App.activity.findViewById(R.id.ctrl_follow).setBackgroundResource(R.drawable.container_blue_trans);
			}
			
			gpsLocation = (RadioButton)this.findViewById(R.id.gps_location_off);
		}
		gpsLocation.setChecked(true);
		
		if(!Prefs.subscribedAdFree) {
			Billing.loadSubscriptionPurchases();
		}
		else{
			// Remove ads.
			FrameLayout adContainer = (FrameLayout)findViewById(R.id.ad_container);
			// Subscribers get the ad container emptied and hidden, the same as the purchased case
			// in the listener.
			if(adContainer != null) {
				adContainer.removeAllViews();							
				adContainer.setVisibility(View.GONE);							        
			}
		}		
    }
    
    public void onSettingsActivityClick(View v) {
    	// Tapping the screen background commits a name that is being edited.
    	if(this.tagName.isSelected()) {
    		this.saveTagName();
    		this.hideKeyboard();
    	}
    	
    }
    
	public void onShareLocationClick(View v) {
		
		// Both share-location buttons use this handler; the clicked button's id sets the flag.
		Prefs.shareLocation = (v.getId() == R.id.share_location_on);
		
		if(Prefs.shareLocation) {
			
			// The user's shared marker is removed under their unique id before a fresh location is
			// submitted.
			UserLocationManager.removeMarker(Prefs.userLocUniqueId);
			
			UserLocationManager.submitUserLocation(true);
			
			// Remove old marker and use a green marker.
			MapController.userMarker.remove();
			// Rebuilds the user marker in green at the last fix, rotated to its bearing and flat
			// so it turns with the map.
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.title("myloc");
			markerOptions.position(new LatLng(MapController.lastLocation.getLatitude(), 
					MapController.lastLocation.getLongitude()));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.rotation(MapController.lastLocation.getBearing());
			markerOptions.flat(true);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user_loc_green));
			MapController.userMarker = MapController.googleMap.addMarker(markerOptions);			
		}
		else{
			// Clears the last shared location, then shows a plain blue marker at the saved Prefs
			// coordinates.
			UserLocationManager.lastUserLocation = null;
			
			// Remove old marker and use a blue marker.
			MapController.userMarker.remove();
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.title("loc");
			markerOptions.position(new LatLng(Prefs.lastLat, Prefs.lastLng));
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_me));
			MapController.userMarker = MapController.googleMap.addMarker(markerOptions);			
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
	
	public void onTagNameClick(View v) {
		
		// A second tap while editing changes nothing.
		if(this.tagName.isSelected()) {
			return;
		}
		
    	this.tagName.setSelected(true);
    	this.tagName.setCursorVisible(true);
    	this.tagName.setBackgroundResource(R.drawable.container_trans_bordered);	
        View clearButton = this.findViewById(R.id.btn_clear_tag_name);
    	clearButton.setVisibility(View.VISIBLE);
	}	
	
	public void onTermsClick(View v) {
		Uri contact = Uri.parse("https://marinecharts.example/appterms");		
		startActivity(new Intent(Intent.ACTION_VIEW, contact));
	}	
	
	public void onUseEncMetricUnitsClick(View v) {
		// Swaps the chart layer between "enc" (metric) and "enc_feet". If the current layer is not
		// the opposite variant, for example a non-ENC layer, the method returns without reloading.
		// For example, choosing metric while the layer is "enc_feet" switches it to "enc" and
		// reloads.
		Prefs.useEncMetric = (v.getId() == R.id.enc_metric_units_on);
		
		if(Prefs.useEncMetric) {
			if(!Prefs.layer.equals("enc_feet")) return;
			Prefs.layer = "enc";
		}
		else{
			if(!Prefs.layer.equals("enc")) return;
			Prefs.layer = "enc_feet";
		}
		
		// Reloads tiles for the new layer, starts the timestamp timer if it is not running, and
		// shows the matching legend when legends are enabled.
		MapController.loadTileSources(Prefs.layer, true);
		if(MapController.timestampTimer == null) {
			MapController.startTimestampTimer();
		}
		
		// New legend to show.
		if(Prefs.showLegends) {
			MapController.updateLegend(Prefs.layer);
		}
	}	
		
	public void onUseMetricUnitsClick(View v) {
		// Only the flag changes here; it is saved in onPause.
		Prefs.useMetric = (v.getId() == R.id.metric_units_on);
	}	
}
