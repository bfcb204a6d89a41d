/*
 * Plays the race through the host's keys and taps, and reads the canvas's private fields by
 * reflection and its HUD from the strings one paint draws. Long drives are polled loops: each pass
 * of a waitFor condition clears a level-up ad screen and presses or releases one steering key
 * toward a target. Because a key event is sent only when the held flag differs from what is
 * wanted, polling does not flood the queue. Sucker builds one RacingCanvas, so a race object
 * obtained once still refers to the canvas after a later round starts.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    private static final int INTRO = 0x1e783c;

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    private static boolean flag(String name) {
        // Passing the class instead of an instance makes Host.field read a static field.
        return (Boolean) Host.field(RacingCanvas.class, name);
    }

    private static boolean field(RacingCanvas race, String name) {
        return (Boolean) Host.field(race, name);
    }

    private static int width(RacingCanvas race, String sprite) {
        return ((Sprite) Host.field(race, sprite)).getWidth();
    }

    /** Select on the ad screen that a level-up brings, so the race goes on. */
    private static void passLevelUps(RacingCanvas race) {
        // A mode that differs from state means the ad screen has the keys. With no crash pending,
        // that screen came from a level-up, and select returns to the race.
        if (race.mode != race.state && !flag("crashFlag")) {
            Host.key(-5);
        }
    }

    /**
     * One step of steering toward x with the left and right keys. x is kept a car's width clear
     * of the first lane's cars, which would end the round.
     */
    private static void steerToward(RacingCanvas race, int x) {
        int[] laneX = (int[]) Host.field(race, "laneX");
        // The target is kept at least two enemy widths right of the first lane. With laneX[0] = 40
        // and an enemy 20 wide, any target below 80 becomes 80.
        x = Math.max(x, laneX[0] + 2 * width(race, "enemySprite"));
        int playerX = Host.intField(race, "playerX");
        // The ±1 dead band releases both keys near the target, so steering does not swing back and
        // forth across it.
        hold(-4, "rightHeld", playerX < x - 1);
        hold(-3, "leftHeld", playerX > x + 1);
    }

    private static void hold(int key, String held, boolean down) {
        if (flag(held) != down) {
            if (down) {
                Host.press(key);
            } else {
                Host.release(key);
            }
        }
    }

    /**
     * One step of a long drive: on past level-ups, and toward the fuel pickup while it falls,
     * waiting for it mid-road.
     */
    private static void drive(RacingCanvas race) {
        passLevelUps(race);
        // Mid-road is 3/8 of the width, for example 90 on a 240-pixel screen. While the fuel
        // pickup falls, the target becomes fuelX plus the pickup's width.
        int x = ScreenUtil.width * 3 / 8;
        if (field(race, "carSpawned")) {
            x = width(race, "fuelSprite") + Host.intField(race, "fuelX");
        }
        steerToward(race, x);
    }

    @Test
    public void playShowsTheIntroAndSelectStartsTheCountdownThenTheRace() {
        Host.midlet.showMenu();
        Host.menu();
        Host.key(-5);
        RacingCanvas race = Host.race();
        Host.waitFor("the intro shows", () -> Host.pixel(ScreenUtil.width / 2, ScreenUtil.height / 2) == INTRO);
        assertFalse(RacingCanvas.started);
        Host.key(-5);
        // The countdown flag is set as soon as select is handled, while started turns true only
        // when the countdown ends.
        assertTrue(flag("countdownActive"));
        Host.waitFor("the race starts", () -> RacingCanvas.started);
        int score = Host.intField(race, "score");
        Host.waitFor("the score rises", () -> Host.intField(race, "score") > score);
    }

    @Test
    public void keysAndTapsSteerWithinTheRoadWhileTrafficScrolls() {
        RacingCanvas race = Host.startRace();
        int laneY = ((int[]) Host.field(race, "laneY"))[0];
        // The player stops at three quarters of the width less three quarters of its own width.
        // For a 240-pixel screen and a player 32 wide, that is 180 - 24 = 156, and the
        // assertEquals shows the stop is exact.
        int edge = ScreenUtil.width * 3 / 4 - width(race, "playerSprite") * 3 / 4;
        Host.press(-4);
        Host.waitFor("the player reaches the road's right edge", () -> Host.intField(race, "playerX") >= edge);
        Host.release(-4);
        assertEquals(edge, Host.intField(race, "playerX"));
        // The pointer stays down while the test waits, so the steering lasts as long as the press
        // is held.
        Host.access().pointerPressed(ScreenUtil.width / 4, ScreenUtil.height / 2);
        Host.waitFor("a tap on the left half steers left", () -> Host.intField(race, "playerX") < edge - 5);
        Host.access().pointerReleased(ScreenUtil.width / 4, ScreenUtil.height / 2);
        // A rise in the first lane's y and a positive road offset show that the traffic and the
        // road scrolled during the drive.
        assertTrue(((int[]) Host.field(race, "laneY"))[0] > laneY);
        assertTrue(Host.intField(race, "roadOffset") > 0);
        Host.waitFor("the HUD shows fuel, score, level and speed", () -> {
            List<Object> drawn = Host.drawn(race);
            return drawn.contains("FUEL") && Integer.parseInt(Host.hud(drawn, "SCORE")) > 1 && "1".equals(Host.hud(drawn, "LEVEL")) && Host.hud(drawn, "SPEED") != null;
        });
    }

    @Test
    public void hittingACarShowsTheBlastThenGameOverAndPlayStartsAFreshRound() {
        Host.midlet.showMenu();
        MainMenuCanvas menu = Host.menu();
        // One pixel below menuY lies in row 1, so this tap plays, and the tap in the middle of the
        // intro starts the countdown.
        Host.tap(ScreenUtil.width / 2, Host.intField(menu, "menuY") + 1);
        RacingCanvas race = Host.race();
        Host.tap(ScreenUtil.width / 2, ScreenUtil.height / 2);
        Host.waitFor("the race starts", () -> RacingCanvas.started);
        // The host's pixel test throws for the other lanes' cars, so the player meets the first lane's.
        int laneX = ((int[]) Host.field(race, "laneX"))[0];
        Host.press(-3);
        Host.waitFor("the player is in the first lane", () -> Host.intField(race, "playerX") <= laneX + 4);
        Host.release(-3);
        Host.waitFor("the collision shows", () -> Host.drawn(race).containsAll(Arrays.asList(Host.field(race, "collideImage"), Host.field(race, "blastImage"))));
        Host.waitFor("the ad screen shows", () -> Host.drawn(race).contains("Select to continue"));
        Host.key(-5);
        // Select on the ad screen after a crash shows the game-over text, and the race stays
        // stopped.
        assertTrue(Host.drawn(race).contains("Press Back To Restart"));
        assertFalse(RacingCanvas.started);
        Host.key(-7);
        Host.menu();
        Host.key(-5);
        Host.race();
        Host.key(-5);
        Host.waitFor("a fresh round starts", () -> RacingCanvas.started);
        assertFalse(flag("crashFlag"));
        // A score under 50 shows the new round began from zero and did not keep the crashed
        // round's score.
        assertTrue(Host.intField(race, "score") < 50);
    }

    @Test
    public void fuelDrainsThePickupRefillsItAndAnEmptyTankEndsTheRound() {
        RacingCanvas race = Host.startRace();
        // Full is a fifth of the width and low a tenth, for example 48 and 24 on a 240-pixel
        // screen.
        int full = race.getWidth() / 5;
        int low = race.getWidth() / 10;
        int pickupWidth = width(race, "fuelSprite");
        Host.waitFor("the pickup falls once fuel is low", () -> {
            passLevelUps(race);
            return Host.intField(race, "fuelLeft") < low && field(race, "carSpawned");
        });
        Host.waitFor("touching the pickup fills the tank", () -> {
            drive(race);
            return Host.intField(race, "fuelLeft") > low;
        });
        // A few ticks of drain may pass before the read, so a tank just short of full is accepted.
        assertTrue(Host.intField(race, "fuelLeft") > full - 3);
        Host.waitFor("an empty tank ends the round", () -> {
            passLevelUps(race);
            // Keeps away from the pickup.
            int pickupX = pickupWidth + Host.intField(race, "fuelX");
            int playerX = Host.intField(race, "playerX");
            if (field(race, "carSpawned") && Math.abs(pickupX - playerX) < 2 * pickupWidth) {
                // When the pickup is within two of its widths, the target jumps to the far side:
                // to 2/3 of the width if the pickup is in the left third, otherwise to 0, which
                // steerToward raises to the first-lane margin. Otherwise the target is the
                // player's own x, which holds position.
                playerX = pickupX < ScreenUtil.width / 3 ? ScreenUtil.width * 2 / 3 : 0;
            }
            steerToward(race, playerX);
            return flag("crashFlag");
        });
        // The round ends with the tank below zero, and select then passes the ad screen to the
        // game-over text.
        assertTrue(Host.intField(race, "fuelLeft") < 0);
        Host.key(-5);
        assertTrue(Host.drawn(race).contains("Press Back To Restart"));
    }

    @Test
    public void touchingTheBoostCarSpeedsTheRoadForAWhile() {
        RacingCanvas race = Host.startRace();
        Host.waitFor("the boost car is touched", () -> {
            // The player steers toward the traffic car only while it is pending, and the loop
            // stops once the boost image is drawn.
            if (field(race, "trafficPending")) {
                steerToward(race, Host.intField(race, "carX"));
            }
            return Host.drawn(race).contains(Host.field(race, "speedUpImage"));
        });
        // Both keys are released so that steering held from the loop cannot carry the player into
        // traffic while the boost is checked.
        Host.release(-3);
        Host.release(-4);
        Host.waitFor("the HUD shows the boosted speed", () -> "10".equals(Host.hud(race, "SPEED")));
        // The inner wait measures the gap between two successive road moves. A gap may span more
        // than one tick, so the outer loop repeats until one step is exactly 10.
        Host.waitFor("the road moves 10 a tick", () -> {
            int offset = Host.intField(race, "roadOffset");
            Host.waitFor("the road moves", () -> Host.intField(race, "roadOffset") != offset);
            return Host.intField(race, "roadOffset") - offset == 10;
        });
        Host.waitFor("the boost ends", () -> "5".equals(Host.hud(race, "SPEED")));
    }

    @Test
    public void score100BringsLevel2AndAFasterRoadAndLevelsNeverDrop() {
        RacingCanvas race = Host.startRace();
        Host.waitFor("the level-up message", () -> {
            drive(race);
            return Host.intField(race, "score") >= 100 && flag("levelUpActive");
        });
        Host.waitFor("the ad screen shows", () -> Host.drawn(race).contains("Select to continue"));
        Host.key(-5);
        Host.waitFor("the HUD shows level 2 at speed 7", () -> {
            drive(race);
            List<Object> drawn = Host.drawn(race);
            // In these checks, level n goes with speed 3 + 2n: level 1 is 5, level 2 is 7 and
            // level 4 is 11.
            return "2".equals(Host.hud(drawn, "LEVEL")) && "7".equals(Host.hud(drawn, "SPEED"));
        });
        // Score 400 is set with a fresh score timer, so paints see it for 12 ticks.
        Host.setInt(race, "scoreTimer", 0);
        Host.setInt(race, "score", 400);
        Host.waitFor("score 500 keeps level 4 at speed 11", () -> {
            drive(race);
            List<Object> drawn = Host.drawn(race);
            int score = drawn.contains("SCORE") ? Integer.parseInt(Host.hud(drawn, "SCORE")) : 0;
            // Each paint that shows a score above 400 must show level 4, so the level never drops
            // while the score rises past 500.
            assertTrue(score <= 400 || "4".equals(Host.hud(drawn, "LEVEL")));
            return score > 500 && "11".equals(Host.hud(drawn, "SPEED"));
        });
        Host.key(-7);
        Host.startRace();
        // The race object still refers to the one canvas, which now plays the new round, and it
        // shows level 1 at speed 5 again.
        Host.waitFor("a fresh round shows level 1 at speed 5", () -> "1".equals(Host.hud(race, "LEVEL")) && "5".equals(Host.hud(race, "SPEED")));
    }

    @Test
    public void leftSoftKeyPausesAndSelectResumes() throws InterruptedException {
        RacingCanvas race = Host.startRace();
        Host.key(-6);
        assertTrue(Host.drawn(race).contains(Host.field(race, "pauseImage")));
        int score = Host.intField(race, "score");
        int offset = Host.intField(race, "roadOffset");
        // After 200 ms paused, neither the score nor the road offset has moved, which shows the
        // tick skips its race steps.
        Thread.sleep(200);
        assertEquals(score, Host.intField(race, "score"));
        assertEquals(offset, Host.intField(race, "roadOffset"));
        Host.key(-5);
        Host.waitFor("the race resumes", () -> Host.intField(race, "score") > score);
    }

    @Test
    public void rightSoftKeyOrBackButtonLeavesTheRaceForTheMenu() {
        Host.startRace();
        Host.key(-7);
        Host.menu();
        Host.startRace();
        // The bottom-right tap is the race's back button and leaves for the menu just as the right
        // soft key does.
        Host.tap(ScreenUtil.width - 1, ScreenUtil.height - 1);
        Host.menu();
    }
}
