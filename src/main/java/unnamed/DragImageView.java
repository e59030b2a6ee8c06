package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Same as the pinch view but pan only. Its maximum scale is computed but the touch handling never
 * applies it.
 */
public class DragImageView extends BaseImageView {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float touchX, touchY;

    // these matrices will be used to scale points of the image
    private Matrix matrix = new Matrix();

    private Matrix savedMatrix = new Matrix();

    // middle point between the fingers
    private PointF midPoint = new PointF();

    // represents the current interaction state
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private int mode = NONE;

    // the dimension of the visible area
    private int maximumAllowedWidth;
    private int maximumAllowedHeight;

    // the image that we are dragging around
    private Bitmap image;

    // these are the min and max scale factors we want to allow
    private float minimumAllowedScale;
    private float maximumAllowedScale;

    public DragImageView(Context context, Bitmap img, int gw, int gh) {
        super(context);

        image = img;

        paint.setColor(Color.BLACK);

        this.touchX = 0;
        this.touchY = 0;

        this.maximumAllowedHeight = gh;
        this.maximumAllowedWidth = gw;

        if (image.getWidth() > image.getHeight()) {
            minimumAllowedScale = (float) maximumAllowedHeight / image.getHeight();
            maximumAllowedScale = (float) image.getHeight() / 320;
        } else {
            minimumAllowedScale = (float) maximumAllowedWidth / image.getWidth();
            maximumAllowedScale = (float) image.getWidth() / 420;
        }

        // centers the image
        float[] values = new float[9];
        matrix.getValues(values);
        if (AppUtils.isLegacySdk()) {
            values[Matrix.MSCALE_X] = minimumAllowedScale;
            values[Matrix.MSCALE_Y] = minimumAllowedScale;
            values[Matrix.MTRANS_X] = -((minimumAllowedScale * image.getWidth()) / 2 - gw / 2);
            values[Matrix.MTRANS_Y] = -((minimumAllowedScale * image.getHeight()) / 2 - gh / 2);
        } else {
            // This path keeps the identity scale of 1 and centers the unscaled image. Example:
            // 2000 wide in a 600 view gives offset -(1000 - 300) = -700.
            values[Matrix.MTRANS_X] = -((image.getWidth()) / 2 - gw / 2);
            values[Matrix.MTRANS_Y] = -((image.getHeight()) / 2 - gh / 2);
        }
        matrix.setValues(values);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(image, matrix, paint);
    }

    @Override
    public float getX() {
        return touchX;
    }

    @Override
    public void setX(float x) {
        this.touchX = x;
    }

    @Override
    public float getY() {
        return touchY;
    }

    @Override
    public void setY(float y) {
        this.touchY = y;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        // getAction is not masked, so events that encode a pointer index match no case. Only
        // invalidate runs for them.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                this.touchX = event.getX();
                this.touchY = event.getY();

                mode = DRAG;
                break;

            // ACTION_UP applies the lift position like a move. The mode is not reset, and the next
            // ACTION_DOWN replaces the snapshot.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // ...then we dragged our finger across the screen
                    // set the matrix to where it was when the gesture started
                    matrix.set(savedMatrix);
                    // track how far we have moved since the gesture started
                    matrix.postTranslate(event.getX() - touchX, event.getY() - touchY);

                    float[] values = new float[9];
                    matrix.getValues(values);

                    constrainMatrix(values);
                }

                break;
        }

        invalidate();

        return true;
    }

    /**
     * Keeps the image edges inside the visible area and applies the values when a correction was made
     */
    private void constrainMatrix(float[] v) {

        // se vuoto sulla parte piu a destra scorrere
        boolean bool = false;

        // Right and bottom are checked before left and top, so an image smaller than the view ends
        // up pinned to the left and top edges.
        if (v[Matrix.MTRANS_X] + (v[Matrix.MSCALE_X] * image.getWidth()) < maximumAllowedWidth) {
            v[Matrix.MTRANS_X] = -((v[Matrix.MSCALE_X] * image.getWidth()) - maximumAllowedWidth);
            bool = true;
        }

        if (v[Matrix.MTRANS_Y] + (v[Matrix.MSCALE_Y] * image.getHeight()) < maximumAllowedHeight) {
            v[Matrix.MTRANS_Y] = -((v[Matrix.MSCALE_Y] * image.getHeight()) - maximumAllowedHeight);
            bool = true;
        }

        if (v[Matrix.MTRANS_X] > 0) {
            v[Matrix.MTRANS_X] = 0;
            bool = true;
        }

        if (v[Matrix.MTRANS_Y] > 0) {
            v[Matrix.MTRANS_Y] = 0;
            bool = true;
        }

        // The matrix is written only on a correction. Otherwise it already holds v.
        if (bool) matrix.setValues(v);
    }

    @Override
    public Bitmap getImage() {
        return image;
    }

    @Override
    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Dall immagine ottenuta grazie allo zoom e allo spostamento nel quadrato virtuale ritorna un'immagine della parte selezionata nel quadrato virtuale
     *
     * @return Bitmap immagine della sezione inquadrata dalla view
     */
    public Bitmap getBitmapSection() {
        // gathers the scale, translation and rotation vectors of the current
        // image matrix
        float[] v = new float[9];
        matrix.getValues(v);

        // Maps the view's top-left into bitmap pixels. Translation -300 at scale 1 gives offset
        // 300.
        int xOffset = (int) -(v[Matrix.MTRANS_X] / v[Matrix.MSCALE_X]);
        int yOffset = (int) -(v[Matrix.MTRANS_Y] / v[Matrix.MSCALE_Y]);
        int width = (int) (maximumAllowedWidth / v[Matrix.MSCALE_X]);
        int height = (int) (maximumAllowedHeight / v[Matrix.MSCALE_Y]);

        // createBitmap throws unless the region lies inside the bitmap and is non-empty.
        Bitmap result = Bitmap.createBitmap(image, xOffset, yOffset, width,
                height);

        int maxPix = 800;
        // scales the image

        int widthFormat, heightFormat;

        // The longer side becomes 800 and the other follows with integer division. Example:
        // 600x400 gives 800x533.
        if (width > height) {
            widthFormat = maxPix;
            heightFormat = (maxPix * height) / width;
        } else {
            widthFormat = (maxPix * width) / height;
            heightFormat = maxPix;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(result, widthFormat, heightFormat, true);

        if (result != image && result != scaled) result.recycle();

        return scaled;
    }

    /**
     * Ritorna un array contenente i valori del tutti i valori della matrice.
     */
    public float[] getMatrixValues() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v;
    }

    @Override
    public int[] getRelativesCoord() {
        int[] res = new int[4];
        float[] v = new float[9];
        matrix.getValues(v);

        // Same region as getBitmapSection, in bitmap pixels.
        res[0] = (int) -(v[Matrix.MTRANS_X] / v[Matrix.MSCALE_X]);
        res[1] = (int) -(v[Matrix.MTRANS_Y] / v[Matrix.MSCALE_Y]);
        res[2] = (int) (maximumAllowedWidth / v[Matrix.MSCALE_X]);
        res[3] = (int) (maximumAllowedHeight / v[Matrix.MSCALE_Y]);

        return res;
    }

    /**
     * Ritorna l'attuale scala dell immagine
     */
    public float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }
}
