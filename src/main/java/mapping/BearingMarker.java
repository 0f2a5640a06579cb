package mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Arrow marker turned to a bearing. The bitmap given to setImageBitmap is rotated by the bearing
 * (degrees clockwise from north), and getDrawable() then hands the turned arrow to the map item.
 */
public class BearingMarker extends ImageView {

    private final float bearing;

    public BearingMarker(Context context, float bearingDegrees) {
        super(context);
        bearing = bearingDegrees;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            super.setImageBitmap(null);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(bearing);
        super.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
    }
}
