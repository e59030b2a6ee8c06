// Stand-in for clusterkraf's OnMarkerClickDownstreamListener, named as this project names it: hears a tap on a
// cluster's marker; true means the tap was handled.
package unnamed;

public interface ClusterTapListener {
    boolean onClusterTap(Marker marker, Cluster cluster);
}
