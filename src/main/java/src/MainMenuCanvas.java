/*
 * Draws and drives a full-screen main menu, plus a nested options list, for a MIDlet, using images
 * scaled to the screen. Focus is one selectedIndex: 0 is the top banner, 1 to menuCount are menu
 * rows and menuCount+1 is the bottom banner. keyPressed moves this index with wrap-around. On
 * select it either calls the midlet, switches state to options or sets subState to pick an options
 * page. Taps are mapped onto the same indices and then replay the select key, so touch mostly
 * reuses the key path. Screen size lives in ScreenUtil's shared statics, which sizeChanged writes
 * and paint checks before rescaling and relaying out.
 */
package src;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends Canvas {
    private MenuHelper menuHelper;
    Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Six image pairs are used: slots 0-2 are the main menu rows and slots 3-5 are the options
     * rows.
     */
    private int imageCount = 6;
    private Image[] selectedImages = new Image[imageCount];
    private Image[] itemImages = new Image[imageCount];
    private int screenHeight = ScreenUtil.height;
    private int screenWidth = ScreenUtil.width;
    private Sucker midlet;
    /**
     * state holds one of these two values; subState matters only while state is stateOptions.
     */
    public int stateMain = 1;
    private int stateOptions = 2;
    public int state;
    private int menuCount;
    private int firstIndex;
    public int playIndex;
    private int optionsIndex;
    private int exitIndex;
    /**
     * In options, 0 shows the list, 1 the help page, 2 the about page and 3 the intro image.
     */
    public int subState;
    private int bottomBannerIndex;
    /**
     * Ranges from firstEnabled to lastEnabled, where 0 and menuCount+1 address the banners rather
     * than menu rows.
     */
    public int selectedIndex;
    private int menuX;
    private int menuY;
    private int itemGap;
    private int rowCount;
    private int stepSize;
    private int reserved;
    private int firstEnabled;
    private int lastEnabled;
    public static int bannerHeight;
    public static Image background;
    private static Image logo;
    public static Image backButton;
    public static Image selectionImage;
    /**
     * Index 0 allows focusing the top banner and index 1 the bottom one; both set the wrap bounds
     * in the constructor.
     */
    public static boolean[] enabled;
    private String[][] menuData = new String[][] {new String[]{"Play", "Options", "Exit"}};
    private String url;

    static {
        bannerHeight = 50;
        enabled = new boolean[]{true, true};
    }

    /**
     * Full-screen mode is set before getWidth and getHeight are read, so the layout and the shared
     * ScreenUtil size use the full display.
     */
    public MainMenuCanvas(Sucker midlet) {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.state = this.stateMain;
        this.menuCount = 3;
        this.firstIndex = 0;
        this.playIndex = 1;
        this.optionsIndex = 2;
        this.exitIndex = 3;
        this.subState = 0;
        this.bottomBannerIndex = this.menuCount + 1;
        this.selectedIndex = 1;
        this.menuX = 0;
        this.menuY = 0;
        this.itemGap = 5;
        this.rowCount = 4;
        this.stepSize = 1;
        this.reserved = 1;
        this.url = "http://www.studio.example/privacy-policy.html";
        this.midlet = midlet;
        this.setFullScreenMode(true);
        ScreenUtil.width = this.screenWidth = this.getWidth();
        ScreenUtil.height = this.screenHeight = this.getHeight();
        this.menuHelper = new MenuHelper(this);
        this.loadImages();
        this.menuX = this.screenWidth / 2;
        // Centres four rows vertically; on 240x320 an item is 40 high, so 160 - (4*40 + 3*5)/2 =
        // 160 - 87 = 73.
        this.menuY = this.screenHeight / 2 - (this.selectedImages[0].getHeight() * this.rowCount + this.itemGap * (this.rowCount - 1)) / 2;
        // With both banners enabled, focus wraps over 0..4; without them it wraps over 1..3.
        if (enabled[0]) {
            this.firstEnabled = 0;
        } else {
            this.firstEnabled = 1;
        }

        if (enabled[1]) {
            this.lastEnabled = this.menuCount + 1;
        } else {
            this.lastEnabled = this.menuCount;
        }

        if (ScreenUtil.height < 220) {
            this.menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } else {
            this.menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }

        this.subState = 0;
    }

    /**
     * Only records the new size; paint notices the width change on its next call and rebuilds
     * images and layout.
     */
    protected final void sizeChanged(int w, int h) {
        ScreenUtil.width = w;
        ScreenUtil.height = h;
    }

    public final void reset() {
        this.selectedIndex = 1;
        this.updateBannerSize();
    }

    /**
     * Writes the static bannerHeight, so every reader of MainMenuCanvas.bannerHeight sees the new
     * height.
     */
    private void updateBannerSize() {
        if (this.screenHeight <= 240) {
            bannerHeight = 35;
        } else {
            bannerHeight = 50;
        }

    }

    /**
     * Every image is scaled from a fraction of the current screen; on 240x320 the back button
     * becomes 50x30 and each menu item 60x40. An IOException stops loading at the failing file,
     * and images loaded before it stay in place.
     */
    private void loadImages() {
        try {
            background = ScreenUtil.scaleImage(Image.createImage("/images/menu_bg.png"), this.screenWidth, this.screenHeight);
            backButton = ScreenUtil.scaleImage(Image.createImage("/images/back.png"), (int)(0.2083333333333334 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            logo = ScreenUtil.scaleImage(Image.createImage("/images/logo.png"), this.screenWidth, 50);
            selectionImage = ScreenUtil.scaleImage(Image.createImage("/images/selection.png"), this.screenWidth, (int)(this.screenHeight * 0.01));

            int i;
            for (i = 0; i < this.imageCount; ++i) {
                this.itemImages[i] = ScreenUtil.scaleImage(Image.createImage("/images/mainmenu" + (i + 1) + ".png"), (int)(0.25 * this.screenWidth), (int)(0.125 * this.screenHeight));
            }

            for (i = 0; i < this.imageCount; ++i) {
                this.selectedImages[i] = ScreenUtil.scaleImage(Image.createImage("/images/mainmenu" + (i + 1) + "s.png"), (int)(0.25 * this.screenWidth), (int)(0.125 * this.screenHeight));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    protected final void paint(Graphics g) {
        // Comparing against ScreenUtil.width picks up sizes written by sizeChanged or by the
        // constructor, then reloads images and recomputes menuX and menuY.
        if (this.screenWidth != ScreenUtil.width) {
            this.screenWidth = ScreenUtil.width;
            this.screenHeight = ScreenUtil.height;
            this.updateBannerSize();
            this.loadImages();
            this.menuX = this.screenWidth / 2;
            this.menuY = this.screenHeight / 2 - (this.selectedImages[0].getHeight() * this.rowCount + this.itemGap * (this.rowCount - 1)) / 2;
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 3 is HCENTER|VCENTER, so the background is centred on the screen.
        g.drawImage(background, this.screenWidth / 2, this.screenHeight / 2, 3);
        this.drawBanners(g);
        int i;
        int x;
        int y;
        if (this.state == this.stateMain) {
            x = this.menuX;
            y = this.menuY;

            for (i = 0; i < this.menuCount; ++i) {
                if (this.selectedIndex == i + 1) {
                    // Anchor 17 is HCENTER|TOP, so menuX is the centre of each row and y is its
                    // top edge.
                    g.drawImage(this.selectedImages[i], x, y, 17);
                } else {
                    g.drawImage(this.itemImages[i], x, y, 17);
                }

                g.setFont(this.menuFont);
                g.setColor(25, 25, 25);
                y = y + this.itemGap + this.selectedImages[i].getHeight();
            }

            g.setColor(255, 255, 255);
        }

        if (this.state == this.stateOptions) {
            if (this.subState == 0) {
                x = this.menuX;
                y = this.menuY;

                // Draws image slots 3 to 5; subtracting 3 maps them back to selectedIndex 1 to 3,
                // so the same focus values serve both lists.
                for (i = this.imageCount - this.menuCount; i < this.imageCount; ++i) {
                    if (this.selectedIndex == i + 1 - 3) {
                        g.drawImage(this.selectedImages[i], x, y, 17);
                    } else {
                        g.drawImage(this.itemImages[i], x, y, 17);
                    }

                    g.setFont(this.menuFont);
                    g.setColor(25, 25, 25);
                    y = y + this.itemGap + this.selectedImages[i].getHeight();
                }
            }

            if (this.subState == 1) {
                this.menuHelper.drawHowToPlay(g);
            }

            if (this.subState == 2) {
                this.menuHelper.drawAbout(g);
            }

            if (this.subState == 3) {
                g.setColor(255, 255, 255);
                g.drawImage(RacingCanvas.introImage, 0, 0, 20);
            }

            // Banners are drawn again here so they stay on top of the help, about or intro page
            // drawn just before.
            this.drawBanners(g);
            // Anchor 24 is TOP|RIGHT, so the back button sits against the bottom-right corner.
            g.drawImage(backButton, this.screenWidth, this.screenHeight - backButton.getHeight(), 24);
            g.setFont(this.menuFont);
            g.setColor(255, 255, 255);
        }

    }

    /**
     * The top banner is anchored BOTTOM|LEFT at bannerHeight, so it ends at that line; the bottom
     * one starts there from the bottom edge. Sucker.adImgV takes the place of the logo whenever it
     * is not null.
     */
    private void drawBanners(Graphics g) {
        if (Sucker.adImgV != null) {
            g.drawImage(Sucker.adImgV, 0, bannerHeight, 36);
        } else {
            g.drawImage(logo, 0, bannerHeight, 36);
        }

        if (Sucker.adImgV != null) {
            g.drawImage(Sucker.adImgV, 0, this.screenHeight - bannerHeight, 20);
        } else {
            g.drawImage(logo, 0, this.screenHeight - bannerHeight, 20);
        }

        if (this.selectedIndex == 0) {
            g.drawImage(selectionImage, 0, bannerHeight, 20);
        } else if (this.selectedIndex == this.bottomBannerIndex) {
            g.drawImage(selectionImage, 0, this.screenHeight - bannerHeight, 36);
        }

    }

    /**
     * serviceRepaints makes paint run before this returns, so the screen matches the state changed
     * by the caller.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -5: // select
                if (this.state == this.stateMain) {
                    this.subState = 0;
                    if (this.selectedIndex == 0) {
                        showAdBanner();
                    } else if (this.selectedIndex == this.playIndex) {
                        this.midlet.startGame();
					} else if (this.selectedIndex == this.optionsIndex) {
						this.state = this.stateOptions;
					} else if (this.selectedIndex == this.exitIndex) {
						this.midlet.exitApp();
					} else if (this.selectedIndex == this.bottomBannerIndex) {
						this.showAdPrompt();
					}
					// Every select from the main list puts focus back on the first row; options
					// selects keep the focus.
					this.selectedIndex = 1;
                } else if (this.state == this.stateOptions) {
                    if (this.selectedIndex == 0) {
                        showAdBanner();
                    } else if (this.selectedIndex == this.playIndex) {
                        this.subState = 1;
					} else if (this.selectedIndex == this.optionsIndex) {
						this.subState = 2;
					} else if (this.selectedIndex == this.exitIndex) {
						this.subState = 3;
					} else if (this.selectedIndex == this.bottomBannerIndex) {
						this.showAdPrompt();
					}
                }
                break;
            case -1: // up
                // Moving past either end wraps around; with both banners enabled, up from 0 gives
                // -1, which becomes 4.
                this.selectedIndex--;
                if (this.selectedIndex < this.firstEnabled) {
                    this.selectedIndex = this.lastEnabled;
                }
                break;
            case -2: // down
                this.selectedIndex++;
                if (this.selectedIndex > this.lastEnabled) {
                    this.selectedIndex = this.firstEnabled;
                }
                break;
            case -3: // left
                break;
            case -4: // right
                break;
            // Leaves any options page and returns to the main list with Play focused.
            case -7: // right soft key
                this.state = this.stateMain;
                this.selectedIndex = this.playIndex;
                break;
            // Opens the stored web page through platformRequest; a ConnectionNotFoundException is
            // only printed.
            case Canvas.KEY_NUM1:
                this.openUrl();
        }
        this.refresh();

    }

    protected final void keyReleased(int keyCode) {
    }

    /**
     * Calls b() on the midlet's vservAdBanner only when its field a is true.
     */
    public final void showAdBanner() {
        if (this.midlet.vservAdBanner.a) {
            this.midlet.vservAdBanner.b();
        }

    }

    private void openUrl() {
        try {
            this.midlet.platformRequest(this.url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

    }

    public final void showAdPrompt() {
        if (this.midlet.vservAdBanner.a) {
            this.midlet.vservAdBanner.b();
        }

    }

    protected final void pointerPressed(int x, int y) {
        // A tap inside the top banner focuses index 0 and replays select, which goes on to
        // showAdBanner.
        if (y < bannerHeight && enabled[0]) {
            this.selectedIndex = 0;
            this.keyPressed(-5);
        } else if (y >= this.screenHeight - bannerHeight && enabled[1]) {
            // A bottom-banner tap focuses lastEnabled, which is menuCount+1 when that banner is
            // enabled. It fires select only on the main list.
            this.selectedIndex = this.lastEnabled;
            if (this.state == this.stateMain) {
                this.keyPressed(-5);
            }
        } else {
            // Only taps within the horizontal span of a centred row image are mapped to rows.
            if (x > (this.screenWidth - this.selectedImages[0].getWidth()) / 2 && x < (this.screenWidth + this.selectedImages[0].getWidth()) / 2) {
                int index;
                // Each row takes the item height plus the gap, and rows count from 1. With menuY
                // 73, height 40 and gap 5, a tap at y=120 gives 47 / 45 + 1 = 2. Only taps from
                // menuY down that give an index from 1 to menuCount are accepted.
                if (y >= this.menuY && (index = (y - this.menuY) / (this.selectedImages[0].getHeight() + this.itemGap) + 1) > 0 && index <= this.menuCount) {
                    this.selectedIndex = index;
                    this.keyPressed(-5);
                }

                return;
            }
        }

    }

    /**
     * While options are shown, releases go to MenuHelper, which can react to the back button or
     * page taps. The screen is repainted after every release.
     */
    protected final void pointerReleased(int x, int y) {
        if (this.state == this.stateOptions) {
            this.menuHelper.handlePointer(x, y);
        }
        this.refresh();

    }

    protected final void hideNotify() {
        super.hideNotify();
    }
}
