package gmin.app.reservations.hr2g.free.map;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Test host support, not app code: Robolectric's own shadow skips the ZoomButtonsController
 * constructor, so the zoom buttons it would build are missing and osmdroid's MapView fails on
 * setZoomInEnabled/setZoomOutEnabled (called from setTileSource and the zoom setters). With no
 * buttons there is nothing to enable, so both are no-ops here. Used through @Config(shadows=...).
 */
@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
