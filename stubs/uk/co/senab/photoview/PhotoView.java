// Stand-in for the PhotoView library's PhotoView (uk.co.senab.photoview): an ImageView that a
// PhotoViewAttacher makes zoomable.
package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
