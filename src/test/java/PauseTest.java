import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The host pausing and resuming the MIDlet: before a language is chosen, in the menus, in a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static boolean suspended() throws Exception {
        return (Boolean) Phone.get(CanvasUtil.currentScene, "suspended");
    }

    private static void idles() throws Exception {
        Thread.sleep(100);
        long seen = CanvasUtil.timestamp;
        Thread.sleep(300);
        assertEquals(seen, CanvasUtil.timestamp);
    }

    @Test
    public void t1BeforeALanguageIsChosenResumeGoesStraightOn() throws Exception {
        Phone.start();
        Phone.until(() -> Phone.menuState() == 0, 2000);
        Phone.midlet().pauseApp();
        assertTrue(CanvasUtil.paused);
        idles();
        Phone.midlet().startApp();
        assertFalse(CanvasUtil.paused);
        Phone.press(Phone.DOWN);
        assertEquals((byte) 1, Phone.get(CanvasUtil.currentScene, "langIndex"));
    }

    @Test
    public void t2InTheMenusResumeWaitsForTheLeftSoftKeyOnThePrompt() throws Exception {
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 1, 100);
        Phone.press(Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 2, 100);
        Phone.display().setCurrent(new Form("other"));
        Phone.until(() -> CanvasUtil.paused, 100);
        assertTrue(suspended());
        Phone.display().setCurrent(CanvasUtil.canvas);
        Phone.until(() -> CanvasUtil.pausePromptShown, 100);
        assertTrue(CanvasUtil.paused && CanvasUtil.waitingForResume);
        Phone.tap(Phone.FIRE);
        assertTrue(CanvasUtil.paused);
        idles();
        Phone.tap(Phone.SOFT1);
        assertFalse(CanvasUtil.paused || CanvasUtil.waitingForResume || CanvasUtil.pausePromptShown);
        assertFalse(suspended());
        assertEquals(2, Phone.menuState());
    }

    @Test
    public void t3InALevelResumeGoesStraightOnAtItsPauseMenu() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.until(() -> CanvasUtil.currentScene instanceof TileRenderer
                && Phone.get(CanvasUtil.currentScene, "mapBuffer") != null, 300);
        Phone.midlet().pauseApp();
        assertTrue(suspended());
        idles();
        Phone.midlet().startApp();
        assertFalse(CanvasUtil.paused || CanvasUtil.waitingForResume);
        Phone.press(Phone.FIRE);
        assertFalse(suspended());
    }
}
