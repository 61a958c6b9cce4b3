// Stand-in for the maker's graphics library (not served by any registry): a box blur.
package base.graphics.core.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BlurUtils {

    /**
     * Returns a new bitmap, each pixel the mean of the pixels within radius, first along rows,
     * then along columns. The source is left untouched.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        pixels = boxBlur(pixels, width, height, radius, 1, 0);
        pixels = boxBlur(pixels, width, height, radius, 0, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static int[] boxBlur(int[] in, int width, int height, int radius, int dx, int dy) {
        int[] out = new int[in.length];
        int[] sum = new int[4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Arrays.fill(sum, 0);
                int count = 0;
                for (int d = -radius; d <= radius; d++) {
                    int sx = x + d * dx;
                    int sy = y + d * dy;
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                        continue;
                    }
                    int color = in[sy * width + sx];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += (color >>> (24 - 8 * c)) & 0xFF;
                    }
                    count++;
                }
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= (sum[c] / count) << (24 - 8 * c);
                }
                out[y * width + x] = color;
            }
        }
        return out;
    }
}
