/*
 * Abstract view contract whose subclasses take touch events through handleTouch, hold a swappable
 * bitmap, and report the visible region as an image-pixel offset and size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseImageView extends View {

    public BaseImageView(Context context) {
        super(context);
    }

    public abstract boolean handleTouch(MotionEvent event);

    public abstract Bitmap getImage();

    public abstract int[] getRelativesCoord();

    public abstract void setImage(Bitmap b);
}
