package mapping;

import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile source of the map screens with its zoom limits and the colour filter type their
 * ColorFilterOverlay uses.
 */
public interface TileSourceConfig {

    ITileSource getTileSource();

    int getMinZoomLevel();

    int getMaxZoomLevel();

    int getFilterType();

    // Names the location screen uses for the two limits above.
    default int getMinZoom() { return getMinZoomLevel(); }

    default int getMaxZoom() { return getMaxZoomLevel(); }
}
