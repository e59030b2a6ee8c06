/*
 * Tile source that stores cached tiles in a flat zoom, x, y layout and otherwise behaves like its
 * XYTileSource parent.
 */
package unnamed;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * XYTileSource whose cached tiles sit directly under zoom/x/y, without the source-name folder.
 */
public class NoPathTileSource extends XYTileSource {

    public NoPathTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom,
                            int tileSize, String extension, String[] baseUrls) {
        super(name, resourceId, minZoom, maxZoom, tileSize, extension, baseUrls);
    }

    @Override
    public String getTileRelativeFilenameString(MapTile tile) {
        // Example: zoom 12, x 2050, y 1360 with a ".png" ending gives "12/2050/1360.png".
        return tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + imageFilenameEnding();
    }
}
