/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview, not to be had here). What it really is
 * here: a plain ImageView that layouts can hold; the app only loads pictures into it (Picasso), so
 * no zooming is offered.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
