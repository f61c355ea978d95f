/*
 * With the promo set for exit, confirming the exit opens the promo screen (state 13). Leaving it
 * with back ends the MIDlet without requesting any URL.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A promo at the exit: the exit confirmation goes through it, and leaving it exits. */
public class GmgExitTest {

    @Test
    public void exitGoesThroughThePromoAndBackEndsTheMidlet() throws Exception {
        Phone.start("GMG-Mode: on", "GMG-Location: exit", "GMG-URLT: localhost/promo");
        Phone.toMenu(0, Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 2, 100);
        Phone.press(Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 6, 100);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 13, 100);
        Phone.display().keyPressed(Phone.SOFT2);
        Phone.until(() -> Phone.host.destroyed, 100);
        assertTrue(Phone.host.requests.isEmpty());
    }
}
