/*
 * Runs a vertically scrolling lane racer on a full-screen MIDP canvas. A road image scrolls down
 * while four enemy cars, a fuel pickup and a nos pickup fall toward the player car, which steers
 * left and right. Per-step methods (updateScroll, updateLanes, updateCarLane, spawnTraffic,
 * tickEffects) advance positions and timers. paint draws the frame and also runs every collision
 * test, the fuel-empty check and each level change, so those rules take effect only when a frame
 * is painted. Key and pointer handlers reach the updates through static flags such as leftHeld,
 * rightHeld, menuOpen and the overlay flags, which tickEffects counts down; the timer exists only
 * after startGame has run.
 */
package src;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RacingCanvas extends Canvas {

    private int screenHeight;
    private int screenWidth;
    private Timer timer;
    /**
     * Set to a 32nd of the canvas height; startGame uses half of it as the timer delay and period
     * in milliseconds, e.g. a 320-pixel-high canvas gives 10 and a 5 ms period.
     */
    private int tickPeriod;
    private Sucker sucker;
    private InputHandler inputHandler;
    /**
     * stateFlag marks the race view and stateReady the intro screen; stateRunning holds the
     * current one and starts equal to stateReady (both 2), so the first paint shows introImage.
     */
    private static int stateFlag;
    private static int stateReady;
    private static int stateRunning;
    // selection slots: 0 = top banner, 1 = game area, 2 = bottom banner
    private int middleSlot;
    private int topSlot;
    private int defaultSlot;
    private int bottomSlot;
    private int minSlot;
    private int maxSlot;
    private boolean[] bannerEnabled;
    /**
     * Starts on the game area. Only slot 0 and bottomSlot draw a highlight and make the -5 key
     * open the menu.
     */
    private int selectedSlot;
    /**
     * mode equal to state selects the game view and equal to menuIndex (2) selects the
     * InputHandler view; any other value draws nothing and ignores keys.
     */
    public int state;
    private int menuIndex;
    public int mode;
    public static Image introImage;
    private Image roadImage;
    private Image roadTile;
    private Image actorCarImage;
    private Image enemyCarsImage;
    private Sprite playerSprite;
    private Sprite enemySprite;
    /**
     * Grows by scrollSpeed + boostSpeed on each updateScroll and falls back to 0 once past
     * screenHeight.
     */
    private int roadOffset;
    private int laneCount;
    /**
     * Base speed set by level, from 5 at level 1 to 22 at level 10; boostSpeed adds 5 while a nos
     * boost lasts.
     */
    private int scrollSpeed;
    private int playerX;
    private int playerStep;
    private int fuelX;
    private int fuelY;
    private int boostSpeed;
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * One enemy car per lane: laneX is fixed by resetGame, while laneY moves down in updateLanes
     * and is recycled above the screen.
     */
    private int[] laneX;
    private int[] laneY;
    private Image nosImage;
    private Sprite nosSprite;
    private int laneIndex;
    /**
     * Raised by updateLanes when an odd lane is recycled; while set, updateCarLane moves the nos
     * car down instead of cycling its lane.
     */
    private boolean trafficPending;
    private boolean carSpawned;
    /**
     * Set by paint while the player overlaps the nos sprite; updateCarLane then holds boostSpeed
     * at 5 for 100 calls.
     */
    private boolean carHit;
    /**
     * Position of the nos sprite, drawn by paint and moved by updateCarLane.
     */
    private int carX;
    private int carY;
    private int boostTimer;
    private Image petrolCarImage;
    private Sprite fuelSprite;
    /**
     * Fuel measured in pixels of gauge width, full at a fifth of the canvas width (48 at 240
     * wide); paint draws a red bar this wide.
     */
    private int fuelLeft;
    private int fuelDrainTimer;
    private int level;
    private int fuelDrainStep;
    private int score;
    private int scoreTimer;
    /**
     * Frame index 0 to 3 of readySprite, stepped by tickEffects during the countdown.
     */
    private int countdownFrame;
    /**
     * True from the end of the countdown until resetGame or a fuel-empty or collide overlay clears
     * it.
     */
    public static boolean started;
    /**
     * Once set, paint shows the game-over image in place of the race until resetGame clears it.
     */
    private static boolean crashFlag;
    private static boolean countdownActive;
    private static boolean levelUpActive;
    private static boolean fuelFullActive;
    private static boolean fuelEmptyActive;
    private static boolean speedUpActive;
    private static boolean collideActive;
    private Image blastImage;
    private Image startingImage;
    private Sprite readySprite;
    private Image fuelFullImage;
    private Image speedUpImage;
    private Image fuelFinishImage;
    private Image collideImage;
    private Image gameOverImage;
    private Image levelUpImage;
    private Image pauseImage;
    public static boolean menuOpen;
    private int countdownStep;
    private int fuelFullStep;
    private int speedUpStep;
    private int fuelEmptyStep;
    private int collideStep;
    private int levelUpStep;
    private Image resumeImage;
    private Sprite resumeSprite;
    /**
     * Frame of resumeSprite: 0 while racing, 1 while the pause image shows.
     */
    private int overlayFrame;
    /**
     * Flipped between 0 and 1 by the -6 key and by a tap on the left half of the resume sprite, so
     * both routes share one toggle of menuOpen.
     */
    private int menuToggle;

    static {
        RacingCanvas.stateFlag = 1;
        RacingCanvas.stateReady = 2;
        RacingCanvas.stateRunning = 2;
        RacingCanvas.leftHeld = false;
        RacingCanvas.rightHeld = false;
        RacingCanvas.started = false;
        RacingCanvas.crashFlag = false;
        RacingCanvas.countdownActive = false;
        RacingCanvas.levelUpActive = false;
        RacingCanvas.fuelFullActive = false;
        RacingCanvas.fuelEmptyActive = false;
        RacingCanvas.speedUpActive = false;
        RacingCanvas.collideActive = false;
        RacingCanvas.menuOpen = false;
    }

    RacingCanvas(final Sucker sucker) {
        this.screenHeight = ScreenUtil.height;
        this.screenWidth = ScreenUtil.width;
        this.tickPeriod = getHeight() / 32;
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.middleSlot = 1;
        this.topSlot = 0;
        this.defaultSlot = 1;
        this.bottomSlot = this.middleSlot + 1;
        this.bannerEnabled = new boolean[] { true, true };
        this.selectedSlot = this.defaultSlot;
        this.state = 1;
        this.menuIndex = 2;
        this.mode = this.state;
        this.roadOffset = 0;
        this.laneCount = 4;
        this.scrollSpeed = 5;
        this.playerX = 0;
        this.playerStep = 1;
        this.fuelX = 0;
        this.fuelY = 0;
        this.boostSpeed = 0;
        this.laneX = new int[this.laneCount];
        this.laneY = new int[this.laneCount];
        this.laneIndex = 0;
        this.trafficPending = false;
        this.carSpawned = false;
        this.carHit = false;
        this.carX = 0;
        this.carY = 0;
        this.boostTimer = 0;
        this.fuelLeft = getWidth() / 5;
        this.fuelDrainTimer = 0;
        this.level = 1;
        this.fuelDrainStep = 0;
        this.score = 1;
        this.scoreTimer = 0;
        this.countdownFrame = 0;
        this.countdownStep = 0;
        this.fuelFullStep = 0;
        this.speedUpStep = 0;
        this.fuelEmptyStep = 0;
        this.collideStep = 0;
        this.levelUpStep = 0;
        this.overlayFrame = 0;
        this.menuToggle = 0;
        this.setFullScreenMode(true);
        this.sucker = sucker;
        // Created before loadImages, because loadImages ends by calling inputHandler.init().
        this.inputHandler = new InputHandler(sucker, this);
        this.loadImages();
        this.updateSlotLimits();
    }

    /**
     * bannerEnabled[0] allows slot 0 and bannerEnabled[1] allows the bottom slot. Call this
     * again after changing bannerEnabled, or the wrap limits keep their old values.
     */
    public final void updateSlotLimits() {
        if (this.bannerEnabled[0]) {
            this.minSlot = 0;
        }
        else {
            this.minSlot = 1;
        }
        // With both flags true the wrap limits are 0 and 2; with bannerEnabled[1] false the bottom
        // slot is skipped and selection wraps between minSlot and 1.
        if (this.bannerEnabled[1]) {
            this.maxSlot = this.middleSlot + 1;
            return;
        }
        this.maxSlot = this.middleSlot;
    }

    /**
     * Only records the new size in ScreenUtil; paint notices the new width on its next frame and
     * reloads the images there.
     */
    protected final void sizeChanged(final int w, final int h) {
        this.setFullScreenMode(true);
        ScreenUtil.width = w;
        ScreenUtil.height = h;
    }

    /**
     * Scales each asset to fractions of the screen: the cars, pickups and blast to just under a
     * twelfth of the width by 3/32 of the height (19 by 30 on 240 by 320), most overlays to 3/8 of
     * the width. The intro has its own try, so its failure does not stop the rest, but an
     * IOException in the second block skips every later image, sprite and the inputHandler.init()
     * call.
     */
    private void loadImages() {
        try {
            System.out.println("imgIntro");
            RacingCanvas.introImage = ScreenUtil.scaleImage(Image.createImage("/images/intro.png"), this.screenWidth, this.screenHeight);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            System.out.println("imgIntro");
            // roadImage and roadTile are the same scaled image, which paint draws twice to tile
            // the scroll.
            this.roadImage = this.roadTile = ScreenUtil.scaleImage(Image.createImage("/images/road.png"), ScreenUtil.width, ScreenUtil.height);
            System.out.println("imgActorCar");
            this.actorCarImage = ScreenUtil.scaleImage(Image.createImage("/images/actorCar.png"), (int)(0.08333333333333331 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgEnemyCar");
            System.out.println("imgFuel");
            this.nosImage = ScreenUtil.scaleImage(Image.createImage("/images/nos.png"), (int)(0.08333333333333331 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            this.petrolCarImage = ScreenUtil.scaleImage(Image.createImage("/images/petrolCar.png"), (int)(0.08333333333333331 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgBlast");
            this.blastImage = ScreenUtil.scaleImage(Image.createImage("/images/blast.png"), (int)(0.08333333333333331 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgReady");
            this.startingImage = ScreenUtil.scaleImage(Image.createImage("/images/starting.png"), (int)(0.5 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imfFuelFull");
            this.fuelFullImage = ScreenUtil.scaleImage(Image.createImage("/images/fuelFull.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imfFuelFinish");
            this.fuelFinishImage = ScreenUtil.scaleImage(Image.createImage("/images/fuelFinish.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgBoostUp");
            this.speedUpImage = ScreenUtil.scaleImage(Image.createImage("/images/speedUp.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgCollide");
            this.collideImage = ScreenUtil.scaleImage(Image.createImage("/images/collide.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgGameOver");
            this.gameOverImage = ScreenUtil.scaleImage(Image.createImage("/images/gameOver.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgLevelUp");
            this.levelUpImage = ScreenUtil.scaleImage(Image.createImage("/images/levelUp.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgPause");
            this.pauseImage = ScreenUtil.scaleImage(Image.createImage("/images/pause.png"), (int)(0.375 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("imgResumeState");
            this.resumeImage = ScreenUtil.scaleImage(Image.createImage("/images/resume.png"), (int)(0.25 * this.screenWidth), (int)(0.09375 * this.screenHeight));
            System.out.println("resumeState");
            // resume.png holds two frames side by side, chosen by overlayFrame.
            this.resumeSprite = new Sprite(this.resumeImage, this.resumeImage.getWidth() / 2, this.resumeImage.getHeight());
            System.out.println("readySprite");
            // starting.png holds four countdown frames, chosen by countdownFrame.
            this.readySprite = new Sprite(this.startingImage, this.startingImage.getWidth() / 4, this.startingImage.getHeight());
            System.out.println("fuelSprite");
            // Single-frame sprites: the frame size equals the whole image.
            this.fuelSprite = new Sprite(this.petrolCarImage, this.petrolCarImage.getWidth(), this.petrolCarImage.getHeight());
            System.out.println("nosSprite");
            this.nosSprite = new Sprite(this.nosImage, this.nosImage.getWidth(), this.nosImage.getHeight());
            System.out.println("actorCar");
            this.playerSprite = new Sprite(this.actorCarImage, this.actorCarImage.getWidth(), this.actorCarImage.getHeight());
            System.out.println("enemyCar");
            this.loadEnemyCars();
            System.out.println("enemyCar11");
            this.inputHandler.init();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception here is dropped, leaving enemyCarsImage and enemySprite as they were.
     */
    private void loadEnemyCars() {
        try {
            // sheet of four enemy cars side by side
            final int sheetWidth = (int)(this.screenWidth * 0.08333333333333331) << 2;
            final int sheetHeight = (int)(this.screenHeight * 0.09375);
            this.enemyCarsImage = ScreenUtil.scaleImage(Image.createImage("/images/enemyCars.png"), sheetWidth, sheetHeight);
            // Frame width is the sheet width over four, e.g. 76 / 4 = 19 on a 240-wide screen, the
            // same as actorCarImage; paint draws frame i in lane i.
            this.enemySprite = new Sprite(this.enemyCarsImage, this.enemyCarsImage.getWidth() / 4, this.enemyCarsImage.getHeight());
        }
        catch (Exception ex) {}
    }

    /**
     * Puts the game back on the intro view and resets all play state. The Timer is created only
     * once, so later calls keep the task already scheduled instead of adding another.
     */
    public final void startGame() {
        RacingCanvas.stateRunning = RacingCanvas.stateReady;
        this.mode = this.state;
        RacingCanvas.menuOpen = false;
        if (this.timer == null) {
            this.timer = new Timer();
            // Delay and period are both tickPeriod / 2 milliseconds.
            this.timer.schedule(new RepaintTask(this), this.tickPeriod / 2, this.tickPeriod / 2);
        }
        this.resetGame();
    }

    /**
     * Needs the sprites from loadImages, since it reads their widths. Enemy cars start staggered a
     * screen apart above the top, e.g. on 240 by 320 with 19-pixel cars x = 30, 68, 106, 144 and y
     * = -320, -640, -960, -1280.
     */
    private void resetGame() {
        this.boostTimer = 0;
        this.trafficPending = false;
        this.carHit = false;
        // Start column is four car widths in, 76 on a 240-wide screen.
        this.playerX = 4 * this.playerSprite.getWidth();
        this.carX = this.screenWidth / 4;
        // The nos car waits one screen above the top until updateCarLane moves it.
        this.carY = -this.screenHeight;
        RacingCanvas.leftHeld = false;
        RacingCanvas.rightHeld = false;
        int xOffset = 0;
        int yOffset = 0;
        for (int i = 0; i < this.laneCount; ++i) {
            this.laneX[i] = this.screenWidth / 8 + xOffset;
            this.laneY[i] = -this.screenHeight + yOffset;
            xOffset += 2 * this.enemySprite.getWidth();
            yOffset -= this.screenHeight;
        }
        this.fuelX = 0;
        // Places the fuel pickup fully above the screen, its own height included.
        this.fuelY = -(this.screenHeight + this.fuelSprite.getHeight());
        this.fuelLeft = this.getWidth() / 5;
        this.fuelDrainTimer = 0;
        this.carSpawned = false;
        this.laneIndex = 0;
        this.level = 1;
        this.scrollSpeed = 5;
        this.fuelDrainStep = 0;
        this.score = 1;
        this.scoreTimer = 0;
        RacingCanvas.started = false;
        RacingCanvas.crashFlag = false;
        RacingCanvas.countdownActive = false;
        RacingCanvas.levelUpActive = false;
        RacingCanvas.fuelFullActive = false;
        RacingCanvas.fuelEmptyActive = false;
        RacingCanvas.speedUpActive = false;
        RacingCanvas.collideActive = false;
        this.countdownFrame = 0;
        this.countdownStep = 0;
        this.fuelFullStep = 0;
        this.speedUpStep = 0;
        this.fuelEmptyStep = 0;
        this.collideStep = 0;
        this.levelUpStep = 0;
        this.overlayFrame = 0;
    }

    /**
     * Advances each active overlay's counter once per call and clears its flag at the limit. The
     * countdown moves countdownFrame every 10 calls and sets started at 40; fuel-full and level-up
     * last 10 calls, while speed-up, fuel-empty and collide last 15. Fuel-empty and collide end by
     * setting crashFlag, which switches paint to game over.
     */
    final void tickEffects() {
        if (RacingCanvas.countdownActive) {
            ++this.countdownStep;
            if (this.countdownStep == 10) {
                this.countdownFrame = 1;
            }
            else if (this.countdownStep == 20) {
                this.countdownFrame = 2;
            }
            else if (this.countdownStep == 30) {
                this.countdownFrame = 3;
            }
            else if (this.countdownStep == 40) {
                RacingCanvas.countdownActive = false;
                RacingCanvas.started = true;
                this.countdownStep = 0;
            }
        }
        if (RacingCanvas.fuelFullActive) {
            ++this.fuelFullStep;
            if (this.fuelFullStep == 10) {
                RacingCanvas.fuelFullActive = false;
                this.fuelFullStep = 0;
            }
        }
        if (RacingCanvas.speedUpActive) {
            ++this.speedUpStep;
            if (this.speedUpStep == 15) {
                RacingCanvas.speedUpActive = false;
                this.speedUpStep = 0;
            }
        }
        if (RacingCanvas.fuelEmptyActive) {
            RacingCanvas.started = false;
            ++this.fuelEmptyStep;
            if (this.fuelEmptyStep == 15) {
                this.fuelEmptyStep = 0;
                RacingCanvas.fuelEmptyActive = false;
                // mode moves to the InputHandler view only when Sucker.adImgV is not null;
                // otherwise the game view stays and shows game over.
                if (Sucker.adImgV != null) {
                    this.mode = this.menuIndex;
                }
                RacingCanvas.crashFlag = true;
            }
        }
        if (RacingCanvas.collideActive) {
            RacingCanvas.started = false;
            ++this.collideStep;
            if (this.collideStep == 15) {
                this.collideStep = 0;
                RacingCanvas.collideActive = false;
                if (Sucker.adImgV != null) {
                    this.mode = this.menuIndex;
                }
                RacingCanvas.crashFlag = true;
            }
        }
        if (RacingCanvas.levelUpActive) {
            ++this.levelUpStep;
            if (this.levelUpStep == 10) {
                if (Sucker.adImgV != null) {
                    this.mode = this.menuIndex;
                }
                RacingCanvas.levelUpActive = false;
                this.levelUpStep = 0;
            }
        }
    }

    /**
     * Advances the road, moves the player one playerStep per call while a held flag allows it, and
     * adds a score point every 12 calls.
     */
    public final void updateScroll() {
        if (this.roadOffset > this.screenHeight) {
            this.roadOffset = 0;
        }
        else {
            this.roadOffset = this.roadOffset + this.scrollSpeed + this.boostSpeed;
        }
        // The bound is tested on the old value, so playerX can end exactly on it: with a 240-wide
        // road and 19-pixel cars it stays within 14 to 166.
        if (RacingCanvas.rightHeld && this.playerX < this.roadImage.getWidth() * 3 / 4 - this.playerSprite.getWidth() * 3 / 4) {
            this.playerX += this.playerStep;
        }
        if (RacingCanvas.leftHeld && this.playerX > this.playerSprite.getWidth() * 3 / 4) {
            this.playerX -= this.playerStep;
        }
        // scoreTimer climbs from 0 to 11, and the twelfth call raises score and resets the timer.
        if (this.scoreTimer > 10) {
            ++this.score;
            this.scoreTimer = 0;
            return;
        }
        ++this.scoreTimer;
    }

    /**
     * Draws the intro until the first -5 key or tap, then the race, game-over or pause view. In
     * each of these non-intro views it also draws the banners, the resume sprite and the back
     * button.
     */
    protected final void paint(final Graphics graphics) {
        // Only a change of width is noticed; loadImages then rescales everything at the new size.
        if (this.screenWidth != ScreenUtil.width) {
            this.screenWidth = ScreenUtil.width;
            this.screenHeight = ScreenUtil.height;
            this.loadImages();
        }
        if (this.mode == this.state) {
            if (RacingCanvas.stateRunning == RacingCanvas.stateReady) {
                graphics.drawImage(RacingCanvas.introImage, 0, 0, 20);
            }
            else {
                RacingCanvas.stateRunning = RacingCanvas.stateFlag;
            }
            if (RacingCanvas.stateRunning == RacingCanvas.stateFlag) {
                if (!RacingCanvas.menuOpen) {
                    this.overlayFrame = 0;
                    // Two copies, one at roadOffset and one a screen height above it, so the road
                    // fills the screen as the offset runs from 0 to screenHeight.
                    graphics.drawImage(this.roadImage, 0, this.roadOffset, 20);
                    graphics.drawImage(this.roadTile, 0, this.roadOffset - this.screenHeight, 20);
                    if (!RacingCanvas.crashFlag) {
                        if (RacingCanvas.countdownActive) {
                            this.readySprite.setFrame(this.countdownFrame);
                            this.readySprite.setPosition(this.screenWidth / 2 - this.readySprite.getWidth() / 2, this.screenHeight / 2 - this.readySprite.getHeight() / 2);
                            this.readySprite.paint(graphics);
                        }
                        if (RacingCanvas.fuelFullActive) {
                            // Anchor 3 is HCENTER|VCENTER, centring each overlay on the screen.
                            graphics.drawImage(this.fuelFullImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                        }
                        if (RacingCanvas.fuelEmptyActive) {
                            graphics.drawImage(this.fuelFinishImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                        }
                        if (RacingCanvas.speedUpActive) {
                            graphics.drawImage(this.speedUpImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                        }
                        if (RacingCanvas.collideActive) {
                            graphics.drawImage(this.collideImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                        }
                        if (RacingCanvas.levelUpActive) {
                            graphics.drawImage(this.levelUpImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                        }
                        this.playerSprite.setFrame(0);
                        this.playerSprite.setPosition(this.playerX, this.screenHeight * 3 / 4);
                        this.playerSprite.paint(graphics);
                        this.nosSprite.setFrame(0);
                        this.nosSprite.setPosition(this.carX, this.carY);
                        this.nosSprite.paint(graphics);
                        // The single enemySprite is moved to each lane in turn and tested there,
                        // so the collision test must stay inside the loop. Pixel-level tests mean
                        // transparent corners do not count as hits.
                        for (int i = 0; i < this.laneCount; ++i) {
                            this.enemySprite.setFrame(i);
                            this.enemySprite.setPosition(this.laneX[i], this.laneY[i]);
                            this.enemySprite.paint(graphics);
                            if (this.playerSprite.collidesWith(this.enemySprite, true)) {
                                RacingCanvas.collideActive = true;
                            }
                        }
                        this.fuelSprite.setFrame(0);
                        // The pickup is drawn one sprite width to the right of fuelX.
                        this.fuelSprite.setPosition(this.fuelSprite.getWidth() + this.fuelX, this.fuelY);
                        this.fuelSprite.paint(graphics);
                        // Refills to full on every paint while the two overlap, since the pickup
                        // keeps falling rather than disappearing.
                        if (this.playerSprite.collidesWith(this.fuelSprite, true)) {
                            RacingCanvas.fuelFullActive = true;
                            this.fuelLeft = this.getWidth() / 5;
                        }
                        if (RacingCanvas.collideActive) {
                            graphics.drawImage(this.blastImage, this.playerX, this.screenHeight * 3 / 4 - this.blastImage.getWidth() / 2, 20);
                        }
                        if (this.playerSprite.collidesWith(this.nosSprite, true)) {
                            this.carHit = true;
                            RacingCanvas.speedUpActive = true;
                        }
                        // When fuel falls below a tenth of the width (under 24 at 240 wide), this
                        // releases the pickup, and spawnTraffic then moves it down.
                        if (this.fuelLeft < this.getWidth() / 10 && this.fuelLeft > 0) {
                            this.carSpawned = true;
                        }
                        // Empty means below 0, so a bar of width 0 shows for one drain step before
                        // the overlay starts.
                        if (this.fuelLeft < 0) {
                            RacingCanvas.fuelEmptyActive = true;
                        }
                        // Each level starts when the score reaches its threshold, which doubles
                        // from 100, so the level never drops. The score holds one value for 12
                        // ticks, so levelUpActive is set again on every paint in that span.
                        if (this.score == 100) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 2;
                            this.scrollSpeed = 7;
                        }
                        if (this.score == 200) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 3;
                            this.scrollSpeed = 9;
                        }
                        if (this.score == 400) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 4;
                            this.scrollSpeed = 11;
                        }
                        if (this.score == 800) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 5;
                            this.scrollSpeed = 13;
                        }
                        if (this.score == 1600) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 6;
                            this.scrollSpeed = 14;
                        }
                        if (this.score == 3200) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 7;
                            this.scrollSpeed = 16;
                        }
                        if (this.score == 6400) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 8;
                            this.scrollSpeed = 18;
                        }
                        if (this.score == 12800) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 9;
                            this.scrollSpeed = 20;
                        }
                        if (this.score == 25600) {
                            RacingCanvas.levelUpActive = true;
                            this.level = 10;
                            this.scrollSpeed = 22;
                        }
                        graphics.setColor(255, 255, 255);
                        // Anchor 40 is BOTTOM|RIGHT, so each HUD line ends at the right screen
                        // edge.
                        graphics.drawString("FUEL", this.screenWidth, this.screenHeight / 2 - this.screenHeight / 4 - Font.getDefaultFont().getHeight() / 2, 40);
                        graphics.setColor(255, 0, 0);
                        // The gauge starts at three quarters of the width plus a 24th (x = 190 at
                        // 240 wide). The outline is always the full fifth-of-width capacity, and
                        // the red fill shrinks with fuelLeft.
                        graphics.fillRect(this.getWidth() * 3 / 4 + this.screenWidth / 24, this.screenHeight / 2 - this.screenHeight / 4, this.fuelLeft, this.screenHeight / 32);
                        graphics.drawRect(this.getWidth() * 3 / 4 + this.screenWidth / 24, this.screenHeight / 2 - this.screenHeight / 4, this.getWidth() / 5, this.screenHeight / 32);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("SCORE", this.screenWidth, this.screenHeight / 2 - this.screenHeight / 8, 40);
                        graphics.drawString("" + this.score, this.screenWidth, this.screenHeight / 2 + 2 * Font.getDefaultFont().getHeight() / 2 - this.screenHeight / 8, 40);
                        graphics.drawString("LEVEL", this.screenWidth, this.screenHeight / 2 + 6 * Font.getDefaultFont().getHeight() / 2 - this.screenHeight / 8, 40);
                        graphics.drawString("" + this.level, this.screenWidth, this.screenHeight / 2 + 8 * Font.getDefaultFont().getHeight() / 2 - this.screenHeight / 8, 40);
                        graphics.drawString("SPEED", this.screenWidth, this.screenHeight / 2 + 12 * Font.getDefaultFont().getHeight() / 2 - this.screenHeight / 8, 40);
                        graphics.drawString("" + (this.scrollSpeed + this.boostSpeed), this.screenWidth, this.screenHeight / 2 + 14 * Font.getDefaultFont().getHeight() / 2 - this.screenHeight / 8, 40);
                    }
                    else {
                        graphics.drawImage(this.gameOverImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString("Press Back To Restart", this.screenWidth / 2, this.screenHeight / 2 + this.gameOverImage.getHeight(), 17);
                    }
                }
                else if (RacingCanvas.menuOpen && !RacingCanvas.crashFlag) {
                    // Switches the resume sprite to its second frame while paused.
                    this.overlayFrame = 1;
                    graphics.drawImage(this.pauseImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                }
                // Anchor 36 is BOTTOM|LEFT, so the top banner's bottom edge sits on bannerHeight;
                // the second draw hangs the bottom banner down from screenHeight - bannerHeight.
                if (Sucker.adImgV != null) {
                    graphics.drawImage(Sucker.adImgV, 0, MainMenuCanvas.bannerHeight, 36);
                }
                if (Sucker.adImgV != null) {
                    graphics.drawImage(Sucker.adImgV, 0, this.screenHeight - MainMenuCanvas.bannerHeight, 20);
                }
                // The highlight follows selectedSlot; the middle game-area slot draws none.
                if (this.selectedSlot == 0) {
                    graphics.drawImage(MainMenuCanvas.selectionImage, 0, MainMenuCanvas.bannerHeight, 20);
                }
                else if (this.selectedSlot == this.bottomSlot) {
                    graphics.drawImage(MainMenuCanvas.selectionImage, 0, this.screenHeight - MainMenuCanvas.bannerHeight, 36);
                }
                this.resumeSprite.setFrame(this.overlayFrame);
                this.resumeSprite.setPosition(0, this.screenHeight - this.resumeSprite.getHeight());
                this.resumeSprite.paint(graphics);
                // Anchor 24 is TOP|RIGHT, pinning the back button to the bottom-right corner.
                graphics.drawImage(MainMenuCanvas.backButton, this.screenWidth, this.screenHeight - MainMenuCanvas.backButton.getHeight(), 24);
            }
        }
        else if (this.mode == this.menuIndex) {
            this.inputHandler.draw(graphics);
        }
    }

    /**
     * Moves the fuel pickup and drains fuel. Until paint sets carSpawned, fuelX is re-rolled on
     * every call, so the pickup falls in a random column. Once it passes the bottom it is parked
     * above the screen again. Fuel drops by one every screenWidth / 6 + 2 calls (42 at 240 wide),
     * so 49 drains to go below 0 take 2058 calls.
     */
    final void spawnTraffic() {
        if (this.fuelY > this.screenHeight) {
            this.carSpawned = false;
            this.fuelY = -(this.screenHeight + this.fuelSprite.getHeight());
        }
        if (!this.carSpawned) {
            // Range is 0 up to three quarters of the width less two car widths, e.g. 0 to 141 at
            // 240 wide; paint adds one car width, so the pickup appears at x 19 to 160.
            this.fuelX = new Random().nextInt(this.screenWidth * 3 / 4 - 2 * this.playerSprite.getWidth());
        }
        else if (this.carSpawned) {
            this.fuelY = this.fuelY + this.scrollSpeed + this.boostSpeed;
        }
        if (this.fuelDrainTimer > this.screenWidth / 6) {
            --this.fuelLeft;
            this.fuelDrainTimer = 0;
            return;
        }
        ++this.fuelDrainTimer;
    }

    /**
     * While no nos run is pending, the nos car waits one screen above and carX moves to another
     * lane on each call, in the order 0, 1, 2, 0, then 0, 1, 2, 0 again. When trafficPending
     * rises, the car falls in its current lane and the flag drops once it passes the bottom.
     * Separately, boostSpeed is 5 for the 100 calls that carHit lasts and 0 otherwise.
     */
    public final void updateCarLane() {
        if (this.trafficPending) {
            this.carY = this.carY + this.scrollSpeed + this.boostSpeed;
            if (this.carY > this.screenHeight) {
                this.trafficPending = false;
            }
        }
        else {
            this.carY = -this.screenHeight;
            if (this.laneIndex < this.laneCount - 1) {
                this.carX = this.laneX[this.laneIndex++];
            }
            else {
                this.carX = this.laneX[0];
                this.laneIndex = 0;
            }
        }
        if (this.carHit) {
            ++this.boostTimer;
            this.boostSpeed = 5;
            if (this.boostTimer == 100) {
                this.boostTimer = 0;
                this.carHit = false;
            }
        }
        else {
            this.boostSpeed = 0;
        }
    }

    /**
     * Each lane falls by half the base speed (integer division) plus any boost, so speed 5 moves 2
     * pixels per call and speed 7 moves 3.
     */
    public final void updateLanes() {
        int recycleParity = 0;
        for (int i = 0; i < this.laneCount; ++i) {
            this.laneY[i] = this.laneY[i] + this.scrollSpeed / 2 + this.boostSpeed;
            if (this.laneY[i] > this.screenHeight) {
                // Both branches put even lanes one screen above the top and odd lanes two screens
                // above. They differ only in that an odd lane recycled while recycleParity is 0
                // raises trafficPending for the boost car. recycleParity flips on each recycle
                // within one call.
                if (recycleParity == 0) {
                    if (i % 2 == 0) {
                        this.laneY[i] = -this.screenHeight;
                    }
                    else {
                        this.trafficPending = true;
                        this.laneY[i] = -2 * this.screenHeight;
                    }
                    recycleParity = 1;
                }
                else if (recycleParity == 1) {
                    if (i % 2 == 0) {
                        this.laneY[i] = -this.screenHeight;
                    }
                    else {
                        this.laneY[i] = -2 * this.screenHeight;
                    }
                    recycleParity = 0;
                }
            }
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so any state that paint changes is up
     * to date when refresh returns.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Acts only in the game view, or forwards the key to InputHandler in menu mode. -4 and -3 set
     * rightHeld and leftHeld, which keyReleased clears; -2 and -1 move selectedSlot with wrap; -7
     * calls sucker.showMenu(); -6 toggles the pause menu.
     */
    protected final void keyPressed(final int keyCode) {
        if (this.mode == this.state) {
            switch (keyCode) {
                case -7: {
                    this.sucker.showMenu();
                    return;
                }
                case -6: {
                    if (this.menuToggle == 0) {
                        this.menuToggle = 1;
                        RacingCanvas.menuOpen = true;
                        return;
                    }
                    if (this.menuToggle == 1) {
                        this.menuToggle = 0;
                        RacingCanvas.menuOpen = false;
                    }
                    break;
                }
                // First leaves the intro and starts the countdown if needed, then acts on the
                // selected slot: a banner slot opens the menu and the game-area slot closes it.
                case -5: {
                    if (RacingCanvas.stateRunning == RacingCanvas.stateReady) {
                        RacingCanvas.countdownActive = true;
                        this.showAd();
                        RacingCanvas.stateRunning = RacingCanvas.stateFlag;
                    }
                    if (this.selectedSlot == 0) {
                        RacingCanvas.menuOpen = true;
                        this.showAd();
                        break;
                    }
                    if (this.selectedSlot == this.bottomSlot) {
                        RacingCanvas.menuOpen = true;
                        if (this.sucker.vservAdBanner.a) {
                            this.sucker.vservAdBanner.b();
                        }
                        break;
                    }
                    RacingCanvas.menuOpen = false;
                    return;
                }
                case -4: {
                    RacingCanvas.rightHeld = true;
                    return;
                }
                case -3: {
                    RacingCanvas.leftHeld = true;
                    return;
                }
                case -2: {
                    // Selection wraps between minSlot and maxSlot, which updateSlotLimits derives
                    // from bannerEnabled.
                    ++this.selectedSlot;
                    if (this.selectedSlot > this.maxSlot) {
                        this.selectedSlot = this.minSlot;
                    }
                    return;
                }
                case -1: {
                    --this.selectedSlot;
                    if (this.selectedSlot < this.minSlot) {
                        this.selectedSlot = this.maxSlot;
                    }
                    return;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (this.mode == this.menuIndex) {
            this.inputHandler.handleKey(keyCode);
        }
    }

    /**
     * Clears the flags only in the game view, so a key released after mode changes leaves its flag
     * set until resetGame or a pointer release clears it.
     */
    protected final void keyReleased(final int keyCode) {
        if (this.mode == this.state) {
            switch (keyCode) {
                case -4: {
                    RacingCanvas.rightHeld = false;
                    return;
                }
                case -3: {
                    RacingCanvas.leftHeld = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Calls b() on the sucker's ad banner only when its a is true.
     */
    private void showAd() {
        if (this.sucker.vservAdBanner.a) {
            this.sucker.vservAdBanner.b();
        }
    }

    /**
     * Tests each screen zone separately, so one tap can trigger several of them. The first tap
     * leaves the intro and starts the countdown, the back-button corner calls showMenu, taps
     * between the banners steer by screen half, taps in the top banner or bottom strip open the
     * menu, and the left half of the resume sprite toggles it.
     */
    public final void pointerPressed(final int x, final int y) {
        if (this.mode == this.state) {
            if (RacingCanvas.stateRunning == RacingCanvas.stateReady) {
                RacingCanvas.countdownActive = true;
                this.showAd();
                RacingCanvas.stateRunning = RacingCanvas.stateFlag;
            }
            if (RacingCanvas.stateRunning == RacingCanvas.stateFlag && x > this.screenWidth - MainMenuCanvas.backButton.getWidth() && y > this.screenHeight - MainMenuCanvas.backButton.getHeight()) {
                this.sucker.showMenu();
            }
            // x from 1 to screenWidth / 2 - 2 steers left and screenWidth / 2 + 2 to screenWidth -
            // 1 steers right; the three centre columns (119 to 121 at 240 wide) do neither.
            if (x > 0 && x < this.screenWidth / 2 - 1 && y > MainMenuCanvas.bannerHeight && y < this.screenHeight - MainMenuCanvas.bannerHeight) {
                RacingCanvas.leftHeld = true;
            }
            if (x > this.screenWidth / 2 + 1 && x < this.screenWidth && y > MainMenuCanvas.bannerHeight && y < this.screenHeight - MainMenuCanvas.bannerHeight) {
                RacingCanvas.rightHeld = true;
            }
            if (x > this.resumeImage.getWidth() / 2 && x < this.screenWidth - MainMenuCanvas.backButton.getWidth() && y > this.screenHeight - MainMenuCanvas.bannerHeight) {
                this.showAd();
                RacingCanvas.menuOpen = true;
            }
            if (x > 0 && y < MainMenuCanvas.bannerHeight) {
                this.showAd();
                RacingCanvas.menuOpen = true;
            }
            if (x > 0 && x < this.resumeImage.getWidth() / 2 && y > this.screenHeight - MainMenuCanvas.bannerHeight) {
                if (this.menuToggle == 0) {
                    this.menuToggle = 1;
                    RacingCanvas.menuOpen = true;
                }
                else if (this.menuToggle == 1) {
                    this.menuToggle = 0;
                    RacingCanvas.menuOpen = false;
                }
            }
            // Runs last, so a tap between the banners closes an open menu, while a banner tap that
            // just opened it lies outside this band and leaves it open.
            if (RacingCanvas.menuOpen && x > 0 && y > MainMenuCanvas.bannerHeight && y < this.screenHeight - MainMenuCanvas.bannerHeight) {
                RacingCanvas.menuOpen = false;
                RacingCanvas.stateRunning = RacingCanvas.stateFlag;
            }
        }
    }

    /**
     * Clears both steering flags on every release, so touch steering lasts only while the finger
     * is down; in menu mode InputHandler gets the release position.
     */
    public final void pointerReleased(final int x, final int y) {
        RacingCanvas.leftHeld = false;
        RacingCanvas.rightHeld = false;
        if (this.mode != this.state && this.mode == this.menuIndex) {
            this.inputHandler.handlePointer(x, y);
        }
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    protected final void hideNotify() {
        super.hideNotify();
    }
}
