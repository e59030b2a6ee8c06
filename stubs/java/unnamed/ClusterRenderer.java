// Stand-in for clusterkraf's MarkerOptionsChooser, named as this project names it: sets up the marker of a cluster.
package unnamed;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class ClusterRenderer {

    public abstract void renderCluster(MarkerOptions options, Cluster cluster);
}
