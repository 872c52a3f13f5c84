// Stand-in for the Google Maps SDK's MapFragment: its view is a plain placeholder, and
// getMapAsync hands a GoogleMap stand-in to the callback on the main looper.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFF9CC7E8);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
