package mapping;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Draws the map tiles a second time through a colour filter, on top of the map's own tiles, so the
 * map follows the chosen day/night colour mode (appShPref_mapColorModeID).
 */
public class ColorFilterOverlay extends TilesOverlay {

    public ColorFilterOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
        // Only the filtered tiles are drawn; empty places stay see-through.
        setLoadingBackgroundColor(android.graphics.Color.TRANSPARENT);
        setLoadingLineColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * @param type filter type, 1 = tile colours (the only type)
     * @param mode colour mode: 1 day (no filter), 2 dimmed day, 3 night (inverted), 4 dimmed
     *             night, 5 grey for print and screenshots; other values clear the filter
     * @param zoom current zoom level; the filters look the same at every zoom
     */
    public void setColorMode(int type, int mode, int zoom) {
        if (type != 1) {
            return;
        }
        ColorMatrix matrix = null;
        switch (mode) {
            case 2:
                matrix = scaled(0.7f);
                break;
            case 3:
                matrix = inverted();
                break;
            case 4:
                matrix = inverted();
                matrix.postConcat(scaled(0.6f));
                break;
            case 5:
                matrix = new ColorMatrix();
                matrix.setSaturation(0f);
                break;
        }
        setColorFilter(matrix == null ? null : new ColorMatrixColorFilter(matrix));
    }

    // Name the location screen uses for setColorMode.
    public void applyFilter(int type, int mode, int zoom) {
        setColorMode(type, mode, zoom);
    }

    private static ColorMatrix scaled(float f) {
        ColorMatrix m = new ColorMatrix();
        m.setScale(f, f, f, 1f);
        return m;
    }

    private static ColorMatrix inverted() {
        return new ColorMatrix(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0 });
    }
}
