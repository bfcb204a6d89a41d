package src;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ads.AdBanner;

/**
 * The MIDlet: builds the menu, the ad banner and the race canvas once, and switches between them.
 */
public final class Sucker extends MIDlet {
    public static Image adImgV;
    AdBanner vservAdBanner;
    private MainMenuCanvas mainMenu;
    private RacingCanvas racingCanvas;

    protected final void startApp() {
        if (this.mainMenu == null) {
            // The menu records the screen size that the banner and the race canvas read.
            this.mainMenu = new MainMenuCanvas(this);
            this.vservAdBanner = new AdBanner(ScreenUtil.width, MainMenuCanvas.bannerHeight);
            adImgV = this.vservAdBanner.image;
            this.racingCanvas = new RacingCanvas(this);
            this.showMenu();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void startGame() {
        Display.getDisplay(this).setCurrent(this.racingCanvas);
        this.racingCanvas.startGame();
    }

    public final void showMenu() {
        this.mainMenu.reset();
        Display.getDisplay(this).setCurrent(this.mainMenu);
    }

    public final void exitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
