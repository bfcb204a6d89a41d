package src;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Host.start();
        Host.menu();
        Host.key(-2);
        Host.key(-2);
        // The MIDlet's own event queue ends with it, so this select is not waited on.
        Host.access().keyPressed(-5);
        Host.waitFor("the host's launcher takes over", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
