package ads;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the ad network's banner, which is not part of this project. It fetches no ads:
 * its banner is a blank placeholder image, and a click is only reported on standard output.
 */
public final class AdBanner {
    /** True once the banner image is ready. */
    public boolean a;
    public Image image;

    public AdBanner(int width, int height) {
        this.image = Image.createImage(width, height);
        this.a = true;
    }

    /** The banner was clicked. */
    public void b() {
        System.out.println("Ad banner clicked");
    }
}
