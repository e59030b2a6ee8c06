// Stand-in for clusterkraf's Options (a clustering library that can't be had here): how close markers must be to
// join a cluster, who chooses a cluster's marker, and who hears a tap on one.
package com.twotoasters.clusterkraf;

import unnamed.ClusterRenderer;
import unnamed.ClusterTapListener;

public class Options {

    private int pixelDistanceToJoinCluster;
    private ClusterRenderer markerOptionsChooser;
    private ClusterTapListener onMarkerClickDownstreamListener;

    public void setPixelDistanceToJoinCluster(int pixelDistance) {
        pixelDistanceToJoinCluster = pixelDistance;
    }

    public int getPixelDistanceToJoinCluster() {
        return pixelDistanceToJoinCluster;
    }

    public void setMarkerOptionsChooser(ClusterRenderer chooser) {
        markerOptionsChooser = chooser;
    }

    public ClusterRenderer getMarkerOptionsChooser() {
        return markerOptionsChooser;
    }

    public void setOnMarkerClickDownstreamListener(ClusterTapListener listener) {
        onMarkerClickDownstreamListener = listener;
    }

    public ClusterTapListener getOnMarkerClickDownstreamListener() {
        return onMarkerClickDownstreamListener;
    }
}
