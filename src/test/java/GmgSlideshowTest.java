/*
 * Starts a boot slideshow with the close app state and steps through it with key presses, reading
 * GmgMenu's static fields after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A slideshow at boot, with the close app state: paging, the URL page, the warning before leaving. */
public class GmgSlideshowTest {

    private static int number(String field) throws Exception {
        // Reads a static field of GmgMenu as an int.
        return ((Number) Phone.get(GmgMenu.class, field)).intValue();
    }

    @Test
    public void slideshowPagesToItsUrlEntryAndWarnsBeforeClosing() throws Exception {
        Phone.start("GMG-Mode: slideshow", "GMG-Location: boot", "GMG-AppState: close",
                "GMG-Images: imgt.png, imgt.png, imgt.png, imgt.png", "GMG-URL1: localhost/one", "GMG-URLT: localhost/promo", "GMG-Message-1-en: First",
                "GMG-Message-en: Visit\\u0020", "Cheat: maybe");
        // A Cheat value other than true leaves the levels locked.
        assertFalse(MenuScreen.allLevelsUnlocked);
        Phone.toMenu(0, Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 13, 100);
        // Three images at most, then the promo URL's entry.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, number("index"));
        assertEquals("Visit localhost/promo", ((String[]) Phone.get(GmgMenu.class, "messages"))[3]);
        Phone.press(Phone.FIRE);
        assertEquals(2, number("state"));
        // Back returns from the URL page to the pictures, and four LEFTs go back to the first.
        Phone.press(Phone.SOFT2, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, number("index"));
        Phone.press(Phone.FIRE);
        // With the app state set to close, fire on a picture shows the warning (state 3) first;
        // confirming it requests that picture's URL and ends the MIDlet.
        assertEquals(3, number("state"));
        Phone.display().keyPressed(Phone.FIRE);
        Phone.until(() -> Phone.host.destroyed, 100);
        assertEquals("http://localhost/one", Phone.host.requests.get(0));
    }
}
