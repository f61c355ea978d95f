import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in one run of the MIDlet from its start; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static int number(String field) throws Exception {
        return ((Number) Phone.get(CanvasUtil.currentScene, field)).intValue();
    }

    /** Opens a main menu row by its index. */
    private static void open(int row, int state) throws Exception {
        assertEquals(2, Phone.menuState());
        for (int i = number("menuIndex"); i > row; i--) {
            Phone.press(Phone.UP);
        }
        for (int i = number("menuIndex"); i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, number("menuIndex"));
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == state, 100);
    }

    private static void back() throws Exception {
        Phone.press(Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 2, 100);
    }

    /** The saved record: language, then levelStats, then initials and score of each row. */
    private static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void t01StartShowsTheFiveLogosThenTheLanguageList() throws Exception {
        Phone.frameTime = 20;
        Phone.start();
        List<Image> logos = new ArrayList<Image>();
        while (Phone.menuState() != 0) {
            Object image = CanvasUtil.currentScene instanceof SplashScreen ? Phone.get(CanvasUtil.currentScene, "image") : null;
            if (image != null && !logos.contains(image)) {
                logos.add((Image) image);
            }
            assertTrue(CanvasUtil.timestamp < 400);
            Thread.sleep(1);
        }
        assertEquals(5, logos.size());
        assertTrue(CanvasUtil.timestamp >= 300);
        assertTrue(Phone.display().getCurrent() == CanvasUtil.canvas);
        assertNotNull(Phone.get(CanvasUtil.class, "music"));
        Phone.set(GameScreen.class, null, "frameTime", 5);
    }

    @Test
    public void t02LanguageListMovesWithinSixAndLoadsTheChosenTexts() throws Exception {
        Phone.press(Phone.UP);
        assertEquals(0, number("langIndex"));
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, number("langIndex"));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 1, 100);
        assertEquals(1, CanvasUtil.language);
        assertEquals("Objets", MenuScreen.scoreLabel.toString());
        assertEquals("\u00c0 propos", Phone.text("m.cxt", 1, 4).toString());
        assertTrue(CanvasUtil.helpText.toString().startsWith("Traversez"));
        assertTrue(Phone.get(CanvasUtil.currentScene, "scrollText").toString().endsWith("Version 1.0.0"));
        assertNotNull(CanvasUtil.coinIcon);
        assertNotNull(TileRenderer.gameOverImage);
    }

    @Test
    public void t03SoundPromptOkTurnsSoundOn() throws Exception {
        assertFalse(CanvasUtil.isSoundOn());
        Phone.press(Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 2, 100);
        assertTrue(CanvasUtil.isSoundOn());
    }

    @Test
    public void t04MainMenuListsItsRowsAndBackAsksToExit() throws Exception {
        StringBuffer[] rows = (StringBuffer[]) Phone.get(CanvasUtil.currentScene, "menuItems");
        int[] labels = {0, 1, 2, 26, 3, 4};
        assertEquals(labels.length, rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(Phone.text("m.cxt", 1, labels[i]).toString(), rows[i].toString());
        }
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, number("menuIndex"));
        Phone.press(Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 6, 100);
        assertEquals(22, number("titleIndex"));
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 2, 100);
    }

    @Test
    public void t05LevelSelectOffersTheReachedLevelsAndStartsOne() throws Exception {
        assertFalse(MenuScreen.allLevelsUnlocked);
        GameScene.levelStats[0] = 0x03058005;
        GameScene.levelStats[1] = 0x8000;
        open(0, 8);
        assertEquals(1, number("pageCount"));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, number("pageIndex"));
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, number("pageIndex"));
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.until(() -> CanvasUtil.currentScene instanceof TileRenderer, 100);
        assertEquals(1, Phone.get(CanvasUtil.currentScene, "index"));
        Phone.until(() -> Phone.get(CanvasUtil.currentScene, "mapBuffer") != null, 200);
        Phone.whileIdle(() -> {
            CanvasUtil.changeState((byte) 2);
            return true;
        });
        Phone.until(() -> Phone.menuState() == 2, 100);
    }

    @Test
    public void t06OptionsToggleSoundAndResetProgressAfterAsking() throws Exception {
        MenuScreen.defaultScores[0] = 999;
        MenuScreen.defaultInitials[0][0] = 'Z';
        open(1, 3);
        Phone.press(Phone.FIRE);
        assertFalse(CanvasUtil.isSoundOn());
        Phone.press(Phone.FIRE);
        assertTrue(CanvasUtil.isSoundOn());
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 6, 100);
        assertEquals(24, number("titleIndex"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 3, 100);
        assertEquals(0, GameScene.levelStats[0] | GameScene.levelStats[1]);
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, MenuScreen.defaultScores);
        assertEquals('B', MenuScreen.defaultInitials[0][0]);
        DataInputStream saved = record();
        assertEquals(1, saved.readByte());
        for (int i = 0; i < GameScene.levelStats.length; i++) {
            assertEquals(0, saved.readInt());
        }
        assertEquals('B', saved.readByte());
        back();
    }

    @Test
    public void t07HighScoresShowTheSavedRows() throws Exception {
        MenuScreen.defaultScores[4] = 150;
        open(2, 10);
        assertArrayEquals(MenuScreen.defaultScores, (int[]) Phone.get(MenuScreen.class, "hiScores"));
        assertEquals(-1, number("newScoreRank"));
        back();
    }

    @Test
    public void t08RoguesGalleryTurnsAndScrollsItsPages() throws Exception {
        open(3, 12);
        Phone.press(Phone.LEFT);
        assertEquals(0, number("roguePage"));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, number("roguePage"));
        Phone.until(() -> Phone.get(CanvasUtil.currentScene, "scrollDirection").equals((byte) 0), 100);
        Phone.hold(Phone.DOWN, 60);
        int rows = number("rogueRows") - number("visibleRows");
        assertTrue(rows > 0);
        assertEquals(rows, number("scrollOffset"));
        Phone.hold(Phone.UP, 60);
        assertEquals(0, number("scrollOffset"));
        Phone.press(Phone.LEFT);
        assertEquals(0, number("roguePage"));
        back();
    }

    @Test
    public void t09HelpAndAboutScrollTheirText() throws Exception {
        open(4, 5);
        Phone.hold(Phone.DOWN, 80);
        int rows = number("helpTotalRows") - number("visibleRows");
        assertTrue(rows > 0);
        assertEquals(rows, number("helpScrollIndex"));
        Phone.hold(Phone.UP, 80);
        assertEquals(0, number("helpScrollIndex"));
        back();
        open(5, 4);
        Phone.hold(Phone.DOWN, 20);
        assertEquals(Math.max(0, number("totalRows") - number("visibleRows")), number("scrollRowIndex"));
        back();
    }

    @Test
    public void t10NameEntryPlacesTheScoreAndSavesTheTable() throws Exception {
        GameScene.coins = 450;
        Phone.whileIdle(() -> {
            CanvasUtil.changeState((byte) 11);
            return true;
        });
        Phone.until(() -> Phone.menuState() == 11, 100);
        assertEquals(1, number("newScoreRank"));
        assertArrayEquals(new int[] {500, 450, 400, 300, 200}, (int[]) Phone.get(MenuScreen.class, "hiScores"));
        Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        Phone.frames(40);
        Phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Phone.LEFT);
        assertEquals("BI", new String(((byte[][]) Phone.get(MenuScreen.class, "hiInitials"))[1], 0, 2));
        Phone.press(Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 2, 100);
        assertEquals(450, MenuScreen.defaultScores[1]);
        assertEquals(400, MenuScreen.defaultScores[2]);
        assertEquals('I', MenuScreen.defaultInitials[1][1]);
        DataInputStream saved = record();
        saved.skipBytes(1 + 4 * GameScene.levelStats.length + 7 + 1);
        assertEquals('I', saved.readByte());
        assertEquals(0, saved.readByte());
        assertEquals(450, saved.readInt());
    }

    @Test
    public void t11FontSheetsAndAnimatorFollowTheirData() throws Exception {
        // The font's range runs from '!' to '~' inclusive.
        BitmapFont font = CanvasUtil.font;
        assertEquals(((byte[]) Phone.get(font, "charWidths"))[93] + 1, font.measureString("~"));
        // Sequence 0: two frames shown for 1 and 4 ticks. Sequence 1: a line from (10, 10) to (2, 4).
        java.lang.reflect.Constructor<SpriteSheet> make = SpriteSheet.class.getDeclaredConstructor();
        make.setAccessible(true);
        SpriteSheet sheet = make.newInstance();
        Phone.set(SpriteSheet.class, sheet, "frameOffsets", new short[] {0, 10});
        Phone.set(SpriteSheet.class, sheet, "frameData", new byte[] {2, 0, 6, 0, 8, 0, 0, 1, 0, 4,
            1, 0, 14, 0, 1, 0, 8, 10, 10, 2, 4, (byte) 255, 0, 0});
        assertArrayEquals(new short[] {2, 4, 8, 6}, sheet.computeBounds(1, 0, null));
        int[] pixels = new int[2];
        Phone.whileIdle(() -> {
            Image image = Image.createImage(40, 40);
            javax.microedition.lcdui.Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 40, 40);
            CanvasUtil.setClip(g, 0, 0, 40, 40);
            sheet.paintFrame(g, 1, 0, 20, 20);
            font.drawText(g, "~", 0, 0, 0);
            image.getRGB(pixels, 0, 1, 22, 24, 1, 1);
            int[] glyph = new int[8 * font.getLineHeight()];
            image.getRGB(glyph, 0, 8, 0, 0, 8, font.getLineHeight());
            for (int rgb : glyph) {
                pixels[1] |= rgb & 0xFFFFFF;
            }
            return true;
        });
        assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
        assertTrue(pixels[1] != 0);
        Animator animator = new Animator(sheet);
        animator.playSequence(0);
        for (int tick = 0; tick < 4; tick++) {
            animator.advance();
        }
        assertFalse(animator.isFinished());
        animator.advance();
        assertTrue(animator.isFinished());
    }
}
