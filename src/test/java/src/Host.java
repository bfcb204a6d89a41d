package src;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs the game in MicroEmulator's headless host and acts on it as the phone's keys and screen do. */
final class Host {
    static Sucker midlet;

    static void start() {
        Headless.main(new String[]{"--appclassloader", "system", "src.Sucker"});
        midlet = (Sucker) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static MainMenuCanvas menu() {
        waitFor("the menu shows", () -> current() instanceof MainMenuCanvas);
        return (MainMenuCanvas) current();
    }

    static RacingCanvas race() {
        waitFor("the race canvas shows", () -> current() instanceof RacingCanvas);
        return (RacingCanvas) current();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A key pressed and released, handled by whatever the phone shows. */
    static void key(int code) {
        press(code);
        release(code);
    }

    static void press(int code) {
        access().keyPressed(code);
        settle();
    }

    static void release(int code) {
        access().keyReleased(code);
        settle();
    }

    static void tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        settle();
    }

    /** Waits until the events sent so far, and the paints that they asked for, are done. */
    private static void settle() {
        onEventThread(() -> null);
        onEventThread(() -> null);
    }

    static <T> T onEventThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        Display.getDisplay(midlet).callSerially(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A pixel of what the phone's screen shows, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object field(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets an int field of the canvas between two paints. */
    static void setInt(Object owner, String name, int value) {
        onEventThread(() -> {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(owner, value);
            return null;
        });
    }

    static int intField(Object owner, String name) {
        return (Integer) field(owner, name);
    }

    /**
     * The strings and images that one paint of the canvas draws, in order. Like the host, it
     * keeps what was drawn before a paint that throws.
     */
    static List<Object> drawn(RacingCanvas canvas) {
        return onEventThread(() -> {
            final List<Object> drawn = new ArrayList<Object>();
            try {
                canvas.paint(new Graphics() {
                    public void drawString(String s, int x, int y, int anchor) {
                        drawn.add(s);
                    }

                    public void drawImage(Image img, int x, int y, int anchor) {
                        drawn.add(img);
                    }

                    public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
                    }

                    public void fillRect(int x, int y, int w, int h) {
                    }

                    public void drawRect(int x, int y, int w, int h) {
                    }

                    public void setColor(int rgb) {
                    }
                });
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return drawn;
        });
    }

    /** The value the race's HUD shows under a label, such as SCORE or SPEED, or null without one. */
    static String hud(RacingCanvas canvas, String label) {
        return hud(drawn(canvas), label);
    }

    /** The value under a label among what one paint drew, or null without one. */
    static String hud(List<Object> drawn, String label) {
        int i = drawn.indexOf(label);
        return i < 0 ? null : (String) drawn.get(i + 1);
    }

    /** Play from the menu, then select on the intro; returns once the countdown has ended. */
    static RacingCanvas startRace() {
        midlet.showMenu();
        menu();
        key(-5);
        RacingCanvas race = race();
        key(-5);
        waitFor("the countdown ends", () -> RacingCanvas.started);
        return race;
    }
}
