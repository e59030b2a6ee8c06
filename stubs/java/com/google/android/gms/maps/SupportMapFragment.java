// Stand-in for Google Play services maps' SupportMapFragment: a renderer that can't be had here, so it shows an
// empty view and hands out a map that keeps its state and draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import unnamed.MapWrapper;

public class SupportMapFragment extends Fragment {

    private final MapWrapper map = new MapWrapper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public MapWrapper getMap() {
        return map;
    }
}
