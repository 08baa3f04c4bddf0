/*
 * Loads classpath images through a shared cache and makes recolored copies of them.
 * loadCachedImage reads each path once and then returns the same cached object. Inversion and both
 * tint modes build new ARGB images pixel by pixel instead of writing into the cached one.
 * getTintedIcon rethrows read failures unchecked; getIcon prints them and returns null.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtils {

    public static enum BlendMode {
        HSB, MULTIPLICATION
    }

    /**
     * Keyed by resource path, guarded by synchronizing on the map itself; no entries are removed.
     */
    private static HashMap<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();

    public static BufferedImage loadImage(String src) throws IOException {
        return loadImage(src, false);
    }

    public static BufferedImage loadImage(String src, boolean invert) throws IOException {

        // The inverted copy is not cached, so each inverted load repeats the per-pixel work.
        BufferedImage image = loadCachedImage(src);
        if (invert) {
            image = invertColors(image);
        }
        return image;
    }

    private static BufferedImage loadCachedImage(String src) throws IOException {
        BufferedImage image;
        // The lock is held across the read, so one path is decoded once even under concurrent
        // calls, while other paths wait.
        synchronized (imageCache) {
            image = imageCache.get(src);
            if (image == null) {
                ClassLoader classLoader = ImageUtils.class.getClassLoader();
                // A missing resource gives a null URL, and ImageIO.read then throws
                // IllegalArgumentException, which is not an IOException.
                URL url = classLoader.getResource(src);
                image = ImageIO.read(url);
                imageCache.put(src, image);
            }
        }
        return image;
    }

    public static ImageIcon getTintedIcon(String src, Color tintColor, BlendMode blendMode, boolean invert) {

        BufferedImage image;
        try {
            image = loadImage(src, invert);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Any other mode, including null, returns the image untinted.
        if (blendMode == BlendMode.HSB) {
            image = applyHsbTint(image, tintColor);
        } else if (blendMode == BlendMode.MULTIPLICATION) {
            image = applyMultiplyTint(image, tintColor);
        }
        return new ImageIcon(image);
    }

    public static ImageIcon getIcon(String src, boolean invert) {
        BufferedImage image = null;
        try {
            image = loadImage(src, invert);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image != null ? new ImageIcon(image) : null;

    }

    private static BufferedImage invertColors(BufferedImage originalImage) {
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        BufferedImage invertedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the color channels flip and alpha is copied; e.g. 0xFF336699 becomes
                // 0xFFCC9966.
                int rgba = originalImage.getRGB(x, y);
                int red = (rgba >> 16) & 0xff;
                int green = (rgba >> 8) & 0xff;
                int blue = rgba & 0xff;

                red = 255 - red;
                green = 255 - green;
                blue = 255 - blue;

                int invertedRgba = (rgba & 0xff000000) | (red << 16) | (green << 8) | blue;
                invertedImage.setRGB(x, y, invertedRgba);
            }
        }

        return invertedImage;
    }

    /**
     * Moves each pixel to the tint's hue while keeping its own shading: saturation and brightness
     * are the pixel's scaled by the tint's. A white pixel (saturation 0, brightness 1) under pure
     * red stays white.
     */
    public static BufferedImage applyHsbTint(BufferedImage originalImage, Color tintColor) {
        int alpha = tintColor.getAlpha();
        int r = tintColor.getRed();
        int g = tintColor.getGreen();
        int b = tintColor.getBlue();

        float[] hsbValues = Color.RGBtoHSB(r, g, b, null);
        float targetHue = hsbValues[0];
        float targetSaturation = hsbValues[1];
        float targetBrightness = hsbValues[2];

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        BufferedImage resultImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int argb = originalImage.getRGB(x, y);

                int currentAlpha = (argb >> 24) & 0xff;
                int currentR = (argb >> 16) & 0xff;
                int currentG = (argb >> 8) & 0xff;
                int currentB = argb & 0xff;

                float[] currentValues = Color.RGBtoHSB(currentR, currentG, currentB, null);
                Color newColor = Color.getHSBColor(targetHue, currentValues[1] * targetSaturation,
                        currentValues[2] * targetBrightness);

                // combine with the new color
                int newR = newColor.getRed();
                int newG = newColor.getGreen();
                int newB = newColor.getBlue();
                // Scales alpha as a fraction of 255; e.g. pixel alpha 200 with tint alpha 128
                // gives 100.
                int newAlpha = ((currentAlpha * alpha) / 255) & 0xff;
                // Packs alpha, red, green and blue into ARGB, shifting 8 bits after each channel.
                int resultRGB = ((newAlpha << 8 | newR) << 8 | newG) << 8 | newB;
                resultImage.setRGB(x, y, resultRGB);
            }
        }
        return resultImage;
    }

    /**
     * Multiplies each channel, alpha included, by the tint's as a fraction of 255. Red 200 with
     * tint red 128 gives 100, so white becomes the tint color and black stays black.
     */
    private static BufferedImage applyMultiplyTint(BufferedImage originalImage, Color tintColor) {
        int alpha = tintColor.getAlpha();
        int r = tintColor.getRed();
        int g = tintColor.getGreen();
        int b = tintColor.getBlue();

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        BufferedImage resultImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int argb = originalImage.getRGB(x, y);

                int currentAlpha = (argb >> 24) & 0xff;
                int currentR = (argb >> 16) & 0xff;
                int currentG = (argb >> 8) & 0xff;
                int currentB = argb & 0xff;

                int newAlpha = (currentAlpha * alpha) / 255;
                int newR = (currentR * r) / 255;
                int newG = (currentG * g) / 255;
                int newB = (currentB * b) / 255;

                int resultRGB = ((newAlpha << 8 | newR) << 8 | newG) << 8 | newB;
                resultImage.setRGB(x, y, resultRGB);
            }
        }
        return resultImage;
    }
}
