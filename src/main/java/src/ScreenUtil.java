package src;

import javax.microedition.lcdui.Image;

/**
 * The screen size that the menu records and the race canvas reads, and the scaling that fits
 * each image to it.
 */
public final class ScreenUtil {
    public static int width;
    public static int height;

    /**
     * Returns a new image of exactly w x h, each pixel taken from the nearest source pixel, with
     * the source's transparency kept.
     */
    public static Image scaleImage(Image image, int w, int h) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] scaled = new int[w * h];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                scaled[y * w + x] = source[y * sourceHeight / h * sourceWidth + x * sourceWidth / w];
            }
        }
        return Image.createRGBImage(scaled, w, h, true);
    }
}
