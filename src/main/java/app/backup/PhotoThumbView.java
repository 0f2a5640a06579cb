package app.backup;

import android.content.Context;
import android.widget.ImageView;

/**
 * Thumbnail of one stored photo; photoId is the photo row it shows.
 */
public class PhotoThumbView extends ImageView {
    public long photoId;

    public PhotoThumbView(Context context, long photoId) {
        super(context);
        this.photoId = photoId;
    }
}
