/*
 * Converts a BufferedImage into a bottom-up int pixel array with red and blue swapped, either
 * directly or on a shared cached thread pool.
 */
package velox.bookmap;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageConverter {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    
    public static int[] flipPixels(BufferedImage img) {
        int h = img.getHeight();
        int w = img.getWidth();

        int[] pixels = new int[w * h];
        int[] values = img.getRGB(0, 0, w, h, null, 0, w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = values[x + y * w];
                // Row y lands at row h − y − 1, and the mask keeps alpha and green while red and
                // blue trade places: 0xFF112233 becomes 0xFF332211.
                pixels[x + (h - y - 1) * w] = (v & 0xff00ff00) | ((v >> 16) & 0xff) | ((v & 0xff) << 16);
            }
        }
        return pixels;
    }
    
    public static Future<int[]> submitPixelsAsync(BufferedImage bimg) {
        return executor.submit(() -> flipPixels(bimg));
    }
}
