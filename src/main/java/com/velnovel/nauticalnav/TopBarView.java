/*
 * Custom top bar that inflates R.layout.topbar into itself and wires its two buttons. Back
 * finishes the hosting activity; settings opens SettingsActivity for a result with request code 0.
 * Each constructor sets the inflater before calling setupViews, which needs it.
 */
package com.velnovel.nauticalnav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarView extends RelativeLayout
{
    LayoutInflater inflater;
    
	public TopBarView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.setupViews();        
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);        
        this.setupViews();
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        this.setupViews();
    }
    
    /**
     * Field initializers run after super() and before the constructor body, so both listeners
     * exist by the time setupViews attaches them.
     */
    private View.OnClickListener settingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Open the settings screen.
	        ((Activity)TopBarView.this.getContext()).startActivityForResult(
	        new Intent(TopBarView.this.getContext(), SettingsActivity.class), 0);
		}
    };
    
    private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity)TopBarView.this.getContext()).finish();
		}
    };

	public void setupViews() {
        
		// Attaching to this view makes the layout's buttons children of the bar, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.topbar, this, true);
        
    	View backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(backListener);
        
    	View settingsBtn = findViewById(R.id.settings_button);
        settingsBtn.setOnClickListener(settingsListener);
    }
}
