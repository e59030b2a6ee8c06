package unnamed;

import android.graphics.Bitmap;

/**
 * Image effects for loaded photos.
 */
public class PhotoLoadTask {

    /**
     * A copy of the bitmap with the region at x, y of size w by h blurred: a box blur of the given
     * radius, run twice across and twice down. A region outside the bitmap throws
     * ArrayIndexOutOfBoundsException or IllegalArgumentException.
     */
    public static Bitmap blurBitmap(Bitmap source, int radius, int x, int y, int w, int h) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, x, y, w, h);
        int[] line = new int[Math.max(w, h)];
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < h; row++) {
                blurLine(pixels, row * w, 1, w, radius, line);
            }
            for (int col = 0; col < w; col++) {
                blurLine(pixels, col, w, h, radius, line);
            }
        }
        bitmap.setPixels(pixels, 0, w, x, y, w, h);
        return bitmap;
    }

    // Averages each pixel of one row or column with its neighbours within radius, channel by channel.
    private static void blurLine(int[] pixels, int start, int step, int length, int radius, int[] line) {
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        for (int i = 0; i < length; i++) {
            int from = Math.max(0, i - radius);
            int to = Math.min(length - 1, i + radius);
            int a = 0, r = 0, g = 0, b = 0;
            for (int j = from; j <= to; j++) {
                int c = line[j];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            int n = to - from + 1;
            pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
    }
}
