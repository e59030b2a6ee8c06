package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

/**
 * Draws a bitmap through a matrix with uniform scale. One finger pans it, two fingers pinch-zoom
 * it, and constrainMatrix keeps the image edges from moving inside the gw x gh visible area.
 */
public class PinchZoomImageView extends BaseImageView {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float touchX, touchY;

    // these matrices will be used to scale points of the image
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // the initial distance between the two fingers
    private float oldSpacing;

    // middle point between the fingers
    private PointF midPoint = new PointF();

    // represents the current interaction state
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    // the dimension of the visible area
    private int maximumAllowedWidth;
    private int maximumAllowedHeight;
    // the image that we are dragging around
    private Bitmap image;
    // these are the min and max scale factors we want to allow
    private float minimumAllowedScale;
    private float maximumAllowedScale;

    /**
     * The minimum scale makes the image's shorter side fill the matching view side. Example: a
     * 2000x1000 image in a 500-high view gets minimum 500/1000 = 0.5 and maximum 1000/320 = 3.125.
     */
    public PinchZoomImageView(Context context, Bitmap img, int gw, int gh) {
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
        maximumAllowedScale = Math.max(maximumAllowedScale, minimumAllowedScale);

        // centers the image
        float[] values = new float[9];
        matrix.getValues(values);
        if (AppUtils.isLegacySdk()) {
            values[Matrix.MSCALE_X] = minimumAllowedScale;
            values[Matrix.MSCALE_Y] = minimumAllowedScale;
            // This centers the scaled image. At scale 0.5 a 2000-wide image spans 1000 px, so in a
            // 600-wide view the x offset is -(500 - 300) = -200. gw / 2 is integer division.
            values[Matrix.MTRANS_X] = -((minimumAllowedScale * image.getWidth()) / 2 - gw / 2);
            values[Matrix.MTRANS_Y] = -((minimumAllowedScale * image.getHeight()) / 2 - gh / 2);
        } else {
            values[Matrix.MSCALE_X] = minimumAllowedScale;
            values[Matrix.MSCALE_Y] = minimumAllowedScale;
            values[Matrix.MTRANS_X] = -((minimumAllowedScale * image.getWidth()) / 2 - gw / 2);
            values[Matrix.MTRANS_Y] = -((minimumAllowedScale * image.getHeight()) / 2 - gh / 2);
        }
        matrix.setValues(values);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(image, matrix, paint);
    }

    /**
     * The getX/getY/setX/setY overrides return and store the last touch-down point, not the view's
     * layout position.
     */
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

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        // Reads pointers 0 and 1, so the event must carry at least two pointers.
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {

        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);

        point.set(x / 2, y / 2);
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match for
        // any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Every MOVE rebuilds the matrix from this snapshot plus the total offset since
                // touch-down, so per-event deltas never pile up.
                savedMatrix.set(matrix);
                this.touchX = event.getX();
                this.touchY = event.getY();

                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldSpacing = spacing(event);

                // Fingers closer than 10 px are ignored, because a near-zero start spacing would
                // make the later scale ratio explode. The mode then stays DRAG.
                if (oldSpacing > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(midPoint, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting any finger ends the gesture. Later moves do nothing until a new
                // ACTION_DOWN.
                mode = NONE;
                float[] v = new float[9];
                matrix.getValues(v);
                constrainMatrix(v);
                break;
            }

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

                } else if (mode == ZOOM) {
                    // pinch zooming
                    float newDist = spacing(event);

                    if (newDist > 10f) {
                        // set the ongoing transformation to the initial transformation
                        matrix.set(savedMatrix);

                        // extract the scale factor and scale our canvas by that amount
                        float scale;
                        // The ratio is taken against the start spacing and applied to the saved
                        // matrix. Pinching back to the start spacing therefore restores the start
                        // scale.
                        scale = newDist / oldSpacing;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);

                        // clamp the resulting scale between the minimum and maximum allowed
                        float[] v = new float[9];
                        matrix.getValues(v);

                        // Both axes are clamped together so the scale stays uniform.
                        if (v[Matrix.MSCALE_X] <= minimumAllowedScale) {
                            v[Matrix.MSCALE_X] = minimumAllowedScale;
                            v[Matrix.MSCALE_Y] = minimumAllowedScale;
                        }

                        if (v[Matrix.MSCALE_X] >= maximumAllowedScale) {
                            v[Matrix.MSCALE_X] = maximumAllowedScale;
                            v[Matrix.MSCALE_Y] = maximumAllowedScale;
                        }

                        matrix.setValues(v);
                        constrainMatrix(v);
                    }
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

        // Right and bottom are checked before left and top. If the scaled image is narrower than
        // the view, the later check wins and pins it to the left edge. Example: 500 px wide in a
        // 600 view gives 100 here, then 0 below.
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

        // The matrix is written only on a correction. Otherwise it already holds the values that
        // were read into v.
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
     * Dall'immagine ottenuta grazie allo zoom e allo spostamento nel quadrato virtuale ritorna un'immagine della parte selezionata nel quadrato virtuale
     *
     * @return Bitmap immagine della sezione inquadrata dalla view
     */
    public Bitmap getBitmapSection() {
        // gathers the scale, translation and rotation vectors of the current
        // image matrix
        float[] v = new float[9];
        matrix.getValues(v);

        // computes the offset and size of the selected region (clipping)
        int xOffset = (int) -(v[Matrix.MTRANS_X] / v[Matrix.MSCALE_X]);
        int yOffset = (int) -(v[Matrix.MTRANS_Y] / v[Matrix.MSCALE_Y]);
        int width = (int) (maximumAllowedWidth / v[Matrix.MSCALE_X]);
        int height = (int) (maximumAllowedHeight / v[Matrix.MSCALE_Y]);

        // createBitmap throws IllegalArgumentException unless the region lies inside the bitmap
        // and has positive width and height.
        Bitmap result = Bitmap.createBitmap(image, xOffset, yOffset, width,
                height);

        int maxPix = 800;
        // scales the image

        int widthFormat, heightFormat;

        // The longer side becomes 800 and the other is scaled to match with integer division.
        // Example: 1200x900 gives 800x600.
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

        // Returns the same x, y, width and height in bitmap pixels that getBitmapSection crops.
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
        // The scale is uniform, so X stands for both axes.
        return v[Matrix.MSCALE_X];
    }
}
