// Stand-in for the Google Mobile Ads SDK's AdView: fetches nothing, and once a request is
// loaded shows a plain placeholder marked as an ad. It keeps the last request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdRequest lastRequest;
    public AdSize adSize;
    public String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFFFE08A);
    }
}
