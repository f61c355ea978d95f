/*
 * Checks leaving the game from the exit menu and by the host, then a restart. The tests run in
 * name order and share one phone, so each depends on the state left by the one before: t1 sets the
 * language and turns the sound off, t2 saves stats and a score while exiting, t3 reads them back,
 * and t4 saves through destroyApp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving the game, from the menu and by the host, and what a restart reads back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitRestartTest {

    /**
     * Reads the save record in its stored order: one byte, one int per level, three skipped bytes,
     * then an int. The result is [byte, level ints..., final int].
     */
    private static int[] savedFlagsAndScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("", false);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values = new int[2 + GameScene.levelStats.length];
        values[0] = in.readByte();
        for (int i = 0; i < GameScene.levelStats.length; i++) {
            values[1 + i] = in.readInt();
        }
        in.skipBytes(3);
        values[values.length - 1] = in.readInt();
        return values;
    }

    /**
     * The game loop has stopped once CanvasUtil.timestamp does not change over 100 ms.
     */
    private static void loopStops() throws Exception {
        Phone.until(() -> {
            long seen = CanvasUtil.timestamp;
            Thread.sleep(100);
            return seen == CanvasUtil.timestamp;
        }, 100);
    }

    @Test
    public void t1SoundPromptBackTurnsSoundOff() throws Exception {
        Phone.rms = "file";
        Phone.start();
        Phone.toMenu(3, Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 2, 100);
        // The back key at the sound prompt leaves sound off, and the language picked with toMenu
        // stays 3.
        assertFalse(CanvasUtil.isSoundOn());
        assertEquals(3, CanvasUtil.language);
    }

    @Test
    public void t2ExitYesSavesAndEndsTheMidlet() throws Exception {
        GameScene.levelStats[0] = 0x01028004;
        MenuScreen.defaultScores[0] = 777;
        Phone.press(Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 6, 100);
        Phone.press(Phone.DOWN);
        // Sent directly as a key press so the exit can run without the press helper's following
        // frames.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.until(() -> Phone.host.destroyed, 100);
        loopStops();
        int[] saved = savedFlagsAndScores();
        // The first byte holds the language set in t1.
        assertEquals(3, saved[0]);
        assertEquals(0x01028004, saved[1]);
        assertEquals(777, saved[saved.length - 1]);
    }

    @Test
    public void t3RestartReadsTheSavedStateBack() throws Exception {
        // The in-memory values are cleared before the restart, so the asserted values can only
        // come from the record t2 saved.
        CanvasUtil.language = 0;
        GameScene.levelStats[0] = 0;
        MenuScreen.defaultScores[0] = 500;
        javax.microedition.midlet.MIDlet before = CanvasUtil.midlet;
        Phone.start();
        assertTrue(before != CanvasUtil.midlet);
        assertEquals(3, CanvasUtil.language);
        assertEquals(0x01028004, GameScene.levelStats[0]);
        assertEquals(777, MenuScreen.defaultScores[0]);
        Phone.until(() -> Phone.menuState() == 0, 1000);
    }

    @Test
    public void t4HostDestroyingTheMidletSavesAndStops() throws Exception {
        // The value differs from t2's, which shows that destroyApp wrote a new save.
        GameScene.levelStats[0] = 0x8000;
        Phone.midlet().destroyApp(true);
        loopStops();
        assertEquals(0x8000, savedFlagsAndScores()[1]);
    }
}
