package mapping;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The OpenStreetMap (Mapnik) tiles, zoomable over the whole range that source offers.
 */
public class DefaultTileSourceConfig implements TileSourceConfig {

    private final ITileSource tileSource = TileSourceFactory.MAPNIK;

    @Override
    public ITileSource getTileSource() {
        return tileSource;
    }

    @Override
    public int getMinZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        return tileSource.getMaximumZoomLevel();
    }

    /**
     * Filter type 1, the only one ColorFilterOverlay knows: a filter over the map tiles.
     */
    @Override
    public int getFilterType() {
        return 1;
    }
}
