/*
 * Runs in name order on one started phone. t1 adds the promo as a main menu row labelled from its
 * gn property and checks that OK requests the settings URL. t2 checks that back makes no second
 * request. t3 relies on t1's Cheat property, read regardless of case, to unlock all levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A WAP promo as a main menu row, its URL from GMG/GMG_settings.txt; and the Cheat property. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GmgMenuTest {

    /**
     * Six presses up and four down move the cursor onto the promo row before fire opens it (state
     * 13).
     */
    private static void openPromo() throws Exception {
        for (int i = 0; i < 10; i++) {
            Phone.press(i < 6 ? Phone.UP : Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 13, 100);
    }

    @Test
    public void t1MenuRowOpensThePromoAndOkRequestsItsUrl() throws Exception {
        Phone.start("GMG-Mode: ON", "GMG-Location: menu", "GMG-Menu-en: Promo", "GMG-Menu-gn: More", "Cheat: TrUe");
        Phone.toMenu(0, Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 2, 100);
        StringBuffer[] rows = (StringBuffer[]) Phone.get(CanvasUtil.currentScene, "menuItems");
        assertEquals("More", rows[4].toString());
        openPromo();
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 2, 100);
        assertEquals("http://localhost/settings", Phone.host.requests.get(0));
    }

    @Test
    public void t2BackLeavesThePromoForTheMenu() throws Exception {
        openPromo();
        Phone.press(Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 2, 100);
        // The only request is still t1's.
        assertEquals(1, Phone.host.requests.size());
    }

    @Test
    public void t3CheatInAnyCaseUnlocksEveryLevel() throws Exception {
        assertTrue(MenuScreen.allLevelsUnlocked);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 8, 100);
        // With every level unlocked, the level select has 23 pages.
        assertEquals((short) 23, Phone.get(CanvasUtil.currentScene, "pageCount"));
    }
}
