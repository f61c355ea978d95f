/*
 * Starts the phone with a static promo at boot and checks that the splash scene stays up with its
 * OK shown after timestamp 320. OK leads to the menus, and a boot-only promo adds no row to the
 * six-row main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A static promo at boot: its image after the splash, OK goes on to the menus. */
public class GmgBootTest {

    @Test
    public void staticBootPromoShowsItsImageAfterTheSplashUntilOk() throws Exception {
        Phone.start("GMG-Mode: on", "GMG-Location: boot", "GMG-Type: static");
        Phone.until(() -> CanvasUtil.timestamp > 320, 1000);
        assertTrue(CanvasUtil.currentScene instanceof SplashScreen);
        assertTrue((Boolean) Phone.get(CanvasUtil.currentScene, "showOk"));
        assertFalse(GmgMenu.isEnabled());
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 0, 100);
        Phone.toMenu(0, Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 2, 100);
        assertEquals(6, ((StringBuffer[]) Phone.get(CanvasUtil.currentScene, "menuItems")).length);
    }
}
