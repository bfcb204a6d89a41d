package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ad screen that the race hands drawing and keys to after a crash or a level-up while an ad
 * banner is loaded. Select or a tap goes back to the race; the right soft key goes to the menu.
 */
final class InputHandler {
    private Sucker sucker;
    private RacingCanvas canvas;
    private Image adImage;

    InputHandler(Sucker sucker, RacingCanvas canvas) {
        this.sucker = sucker;
        this.canvas = canvas;
    }

    /** Scales the ad banner to the screen. Called on every image load of the race canvas. */
    final void init() {
        if (Sucker.adImgV != null) {
            this.adImage = ScreenUtil.scaleImage(Sucker.adImgV, ScreenUtil.width, ScreenUtil.height);
        }
    }

    final void draw(Graphics g) {
        g.drawImage(this.adImage, 0, 0, 20);
        g.setColor(0, 0, 0);
        // Anchor 33 is BOTTOM|HCENTER.
        g.drawString("Select to continue", ScreenUtil.width / 2, ScreenUtil.height, 33);
    }

    final void handleKey(int keyCode) {
        if (keyCode == -5) {
            this.canvas.mode = this.canvas.state;
        } else if (keyCode == -7) {
            this.sucker.showMenu();
        }
    }

    final void handlePointer(int x, int y) {
        this.canvas.mode = this.canvas.state;
    }
}
