/*
 * Drives the main menu in the headless host and checks it by the colours of screen pixels, by
 * private fields read through reflection, and by what the host and standard output receive. The
 * host is started once for the class, and each test begins from a freshly reset menu. Index 0 is
 * the top banner, 1 is play, 2 and 3 are the next rows, and 4 is the bottom banner. A test that
 * changes shared static state, such as the enabled flags or the recorded screen size, puts it back
 * in a finally block.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    private static final int SELECTED = 0xff8c00;
    private static final int PLAIN = 0x969696;
    private static final int AD = 0xffffff;
    private static final int SELECTION_BAR = 0xffc800;
    private static final int INTRO = 0x1e783c;

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    @Before
    public void backToMenu() {
        Host.midlet.showMenu();
        // showMenu resets the menu, and refresh repaints it, so the pixel checks see the reset
        // highlight and not one left over from the previous test.
        Host.menu().refresh();
    }

    /** The screen's colour in the middle of menu row 1, 2 or 3. */
    private static int row(int row) {
        // Rows are an eighth of the screen tall and sit 5 pixels apart below menuY. For a
        // 320-pixel screen, itemHeight is 40, so row 2 is read at menuY + 45 + 20.
        int itemHeight = (int) (0.125 * ScreenUtil.height);
        return Host.pixel(ScreenUtil.width / 2, Host.intField(Host.menu(), "menuY") + (row - 1) * (itemHeight + 5) + itemHeight / 2);
    }

    @Test
    public void startShowsMenuWithPlayHighlightedBetweenAdBanners() {
        Host.menu();
        assertEquals(SELECTED, row(1));
        assertEquals(PLAIN, row(2));
        assertEquals(PLAIN, row(3));
        assertEquals(AD, Host.pixel(1, 1));
        assertEquals(AD, Host.pixel(1, ScreenUtil.height - 2));
    }

    @Test
    public void upAndDownMoveTheHighlightThroughTheBannersAndWrap() {
        Host.key(-2);
        assertEquals(PLAIN, row(1));
        assertEquals(SELECTED, row(2));
        Host.key(-2);
        Host.key(-2);
        Host.key(-2);
        // Starting from play at index 1, four downs pass 2, 3 and 4 and then wrap to 0, the top
        // banner, whose bar is drawn at the banner's lower edge.
        assertEquals(0, Host.menu().selectedIndex);
        assertEquals(SELECTION_BAR, Host.pixel(1, MainMenuCanvas.bannerHeight));
        Host.key(-1);
        assertEquals(4, Host.menu().selectedIndex);
        assertEquals(SELECTION_BAR, Host.pixel(1, ScreenUtil.height - MainMenuCanvas.bannerHeight - 1));
    }

    @Test
    public void optionsShowTheTwoPanelsAndTheIntroThenGoBack() {
        MainMenuCanvas menu = Host.menu();
        Host.key(-2);
        // Select on row 2 opens a sub-list that again highlights row 1. The next selects open the
        // how-to-play panel, the about panel and then the intro.
        Host.key(-5);
        assertEquals(SELECTED, row(1));
        Host.key(-5);
        int[] howToPlay = panel();
        Host.key(-2);
        Host.key(-5);
        int[] about = panel();
        assertTrue(howToPlay[0] > 0);
        assertTrue(about[0] > 0);
        assertNotEquals(howToPlay[1], about[1]);
        Host.key(-2);
        Host.key(-5);
        assertEquals(INTRO, Host.pixel(ScreenUtil.width / 2, ScreenUtil.height / 2));
        Host.key(-7);
        assertEquals(menu.stateMain, menu.state);
        assertEquals(SELECTED, row(1));

        Host.key(-2);
        Host.key(-5);
        Host.key(-2);
        // The bottom-right corner is where the back button sits, so this tap returns to the main
        // list with play selected.
        Host.tap(ScreenUtil.width - 1, ScreenUtil.height - 1);
        assertEquals(menu.stateMain, menu.state);
        assertEquals(menu.playIndex, menu.selectedIndex);
        assertEquals(SELECTED, row(1));
    }

    /** How many dark text pixels lie between the banners, and a hash of where they are. */
    private static int[] panel() {
        int[] result = new int[2];
        for (int y = MainMenuCanvas.bannerHeight; y < ScreenUtil.height - MainMenuCanvas.bannerHeight; ++y) {
            for (int x = 0; x < ScreenUtil.width; ++x) {
                // Panel text is drawn in (25,25,25), so a blue channel below 100 picks it out.
                // Each hit is folded into the hash by its position, so a pixel at (10,50) adds
                // 10050, and two panels with different text end with different hashes.
                if ((Host.pixel(x, y) & 0xff) < 100) {
                    result[0]++;
                    result[1] = 31 * result[1] + x * 1000 + y;
                }
            }
        }
        return result;
    }

    @Test
    public void key1HandsThePrivacyPolicyToTheHost() {
        final List<String> messages = new Vector<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // Key code 49 is the 1 key. The host reports the request as a message whose text must name
        // the privacy policy page.
        Host.key(49);
        Host.waitFor("the host is asked to open the privacy policy", () -> messages.toString().contains("http://www.studio.example/privacy-policy.html"));
    }

    @Test
    public void selectingABannerClicksTheAd() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Host.key(-1);
            Host.key(-5);
            // Up from play selects the top banner, and select clicks it. The tap on the
            // bottom-left corner then clicks the bottom banner, so exactly two clicks must be
            // printed.
            Host.tap(1, ScreenUtil.height - 1);
        } finally {
            System.setOut(out);
        }
        // With limit -1, split keeps a trailing empty piece, so n matches give n + 1 pieces even
        // when the output ends with a match.
        assertEquals(2, printed.toString().split("Ad banner clicked", -1).length - 1);
        assertTrue(Host.current() instanceof MainMenuCanvas);
    }

    @Test
    public void aTapBelowTheRowsBesideTheColumnDoesNothing() {
        MainMenuCanvas.enabled[1] = false;
        try {
            MainMenuCanvas menu = Host.menu();
            // The press is sent straight to the canvas on the event thread, so the state is read
            // only after it has been handled.
            Host.onEventThread(() -> {
                menu.pointerPressed(1, ScreenUtil.height - 2);
                return null;
            });
            assertEquals(menu.stateMain, menu.state);
            assertEquals(1, menu.selectedIndex);
        } finally {
            // enabled is static, so later tests would otherwise see the changed flag.
            MainMenuCanvas.enabled[1] = true;
        }
    }

    @Test
    public void aNewScreenSizeRebuildsTheImagesOnTheNextPaint() {
        MainMenuCanvas menu = Host.menu();
        int width = ScreenUtil.width;
        int height = ScreenUtil.height;
        try {
            menu.sizeChanged(120, 160);
            menu.refresh();
            assertEquals(120, MainMenuCanvas.background.getWidth());
            assertEquals(160, MainMenuCanvas.background.getHeight());
            Host.key(-5);
            Host.race().sizeChanged(100, 140);
            Host.race().refresh();
            assertEquals(100, RacingCanvas.introImage.getWidth());
            assertEquals(140, RacingCanvas.introImage.getHeight());
        } finally {
            // The original size is restored so that the pixel coordinates used by the other tests
            // still match the screen.
            Host.race().sizeChanged(width, height);
            Host.race().refresh();
        }
    }
}
