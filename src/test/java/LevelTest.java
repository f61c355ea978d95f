/*
 * Plays level 0 and then level 1 in one run. The tests share the phone and the scene, so each
 * continues from where the last one left the player, coins and stats. The helpers read private
 * scene fields by name and drive keys until a state is reached, waiting a bounded number of
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level jobs, played in one run from the menu's Play; level 0's first pit spans columns 11 to 13. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    private static TileRenderer level() {
        return (TileRenderer) CanvasUtil.currentScene;
    }

    private static int number(String field) throws Exception {
        return ((Number) Phone.get(level(), field)).intValue();
    }

    private static boolean flag(String field) throws Exception {
        return (Boolean) Phone.get(level(), field);
    }

    /** Walks until the player's middle passes x, then lets the key go. */
    private static void walkTo(int x) throws Exception {
        // The direction is chosen from where the player stands now, and the wait ends once the
        // middle reaches x from that side.
        int key = number("playerX") < x ? Phone.RIGHT : Phone.LEFT;
        Phone.display().keyPressed(key);
        Phone.until(() -> key == Phone.RIGHT ? number("playerX") >= x : number("playerX") <= x, 600);
        Phone.display().keyReleased(key);
        Phone.frames(3);
    }

    private static void startGame() throws Exception {
        Phone.press(Phone.FIRE);
        // Waits until the level scene exists and its map buffer is built, which shows loading has
        // finished.
        Phone.until(() -> CanvasUtil.currentScene instanceof TileRenderer && level().mapBuffer != null, 300);
        Phone.frames(2);
    }

    /** Reads the story to its end. */
    private static void skipStory() throws Exception {
        while (number("gamePhase") == 5) {
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void t1PlayStartsLevelZeroWithItsStoryThenTheMap() throws Exception {
        Phone.start();
        Phone.toMenu(0, Phone.SOFT1);
        Phone.until(() -> Phone.menuState() == 2, 100);
        GameScene.coins = 300;
        startGame();
        assertEquals(0, number("index"));
        assertEquals(5, number("gamePhase"));
        StringBuffer[] story = (StringBuffer[]) Phone.get(level(), "textLines");
        assertEquals(Phone.text("bc.cxt", 1, 1).toString(), story[1].toString());
        // The 300 coins set before starting are cleared because this level was not started by a
        // cleared one.
        assertEquals(0, GameScene.coins);
        assertEquals(0x8000, GameScene.levelStats[0]);
        skipStory();
        assertEquals(6, number("gamePhase"));
        assertEquals(40, number("playerX"));
        // The start cell is column 2, row 19, so the middle is at 40 and the feet at 320.
        assertEquals(320, number("playerY"));
        assertTrue(number("topBarH") > 0 && number("bottomBarH") > 0);
        assertNotNull(Phone.get(level(), "osdSheet"));
        assertEquals(Phone.text("m.cxt", 5, 8).toString(), level().labels[8].toString());
        // With the camera at the bottom, the map's last row of overlay tiles is drawn too.
        int[] pixel = new int[1];
        // Inside whileIdle, the test moves the camera to its lowest point, puts an overlay tile at
        // row 23, draws the tiles and reads one pixel inside that cell. It then restores the tile
        // and the camera so play is unchanged.
        Phone.whileIdle(() -> {
            TileRenderer scene = level();
            short cameraY = scene.cameraY;
            scene.cameraY = scene.maxCameraY;
            int col = (scene.cameraX >> 4) + 2;
            scene.mapLayers[2][23][col] = 11;
            Image screen = Image.createImage(240, 400);
            scene.drawTiles(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, (col << 4) - scene.cameraX + 1, (23 << 4) - scene.cameraY + 8, 1, 1);
            scene.mapLayers[2][23][col] = 0;
            scene.cameraY = cameraY;
            return true;
        });
        assertEquals(0x607080, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void t2CollectibleRaisesCoinsAndDisappears() throws Exception {
        // The collectible at column 8, row 19 is taken on the walk to 150.
        assertEquals(1, level().tileValue((byte) 3, 8, 19));
        // The hint stays up while the player stands by its sign (cell 4).
        walkTo(62);
        Phone.until(() -> number("popupAnim") == number("popupH"), 100);
        Phone.frames(10);
        assertEquals(0, number("popupKind"));
        assertEquals(number("popupH"), number("popupAnim"));
        walkTo(150);
        assertEquals(50, GameScene.coins);
        assertEquals(1, number("itemsTaken"));
        assertEquals(0, level().tileValue((byte) 3, 8, 19));
        // Taking the coin spawns particles, so activeHead is set.
        assertTrue(number("activeHead") >= 0);
        // Slid in, the popup is drawn just above the bottom bar.
        Phone.until(() -> number("popupAnim") == number("popupH"), 100);
        int[] pixel = new int[1];
        Phone.whileIdle(() -> {
            Image screen = Image.createImage(240, 320);
            level().render(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 160, number("bottomBarY") - 3, 1, 1);
            return true;
        });
        assertEquals(0x101830, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void t3GrappleSwingsClimbsAndLetsGo() throws Exception {
        walkTo(90);
        // Reaching 100 from the left stops the player where the ray upward misses, so fire shows
        // popup 4 and does not attach.
        walkTo(100);
        Phone.until(() -> number("popupAnim") == 0, 200);
        Phone.press(Phone.FIRE);
        assertFalse(flag("attached"));
        assertEquals(4, ((Number) Phone.get(level(), "popupKind")).intValue());
        walkTo(150);
        Phone.press(Phone.FIRE);
        assertTrue(flag("attached"));
        int length = number("ropePos");
        Phone.hold(Phone.UP, 3);
        assertTrue(number("ropePos") < length);
        assertTrue(number("playerY") < 320);
        Phone.press(Phone.FIRE);
        assertFalse(flag("attached"));
        // The shot from 166 swings over the pit and lands the player past column 14 on the ground
        // at 320. That is the third rope, and it picks up a second coin.
        Phone.until(() -> number("playerY") == 320, 100);
        walkTo(166);
        Phone.press(Phone.FIRE);
        assertTrue(flag("attached"));
        Phone.until(() -> !flag("attached"), 300);
        assertTrue(number("playerX") >= 16 * 14);
        assertEquals(320, number("playerY"));
        assertEquals(3, number("ropeCount"));
        assertEquals(100, GameScene.coins);
        // The ray meets the girder over columns 3 to 6 where its line does, either way it runs.
        assertTrue(level().raycastTile(64, 296, 120, 208, 0, 0, 0));
        assertEquals(6, level().hitCellX);
        assertFalse(level().raycastTile(77, 296, 133, 208, 0, 0, 0));
        assertTrue(level().raycastTile(157, 296, 101, 208, 0, 0, 0));
        assertEquals(112, level().hitX);
        assertEquals(225, level().hitY);
        // Sampled at or past its last point, the rope gives that point.
        int[] chain = new int[51];
        int[] out = new int[2];
        GameScene.initChain(chain, 0, 0, 120, 0);
        GameScene.sampleChain(chain, 11 << 16, out);
        assertEquals(110, out[0]);
    }

    @Test
    public void t4HazardLowersTheGaugeThenCostsALife() throws Exception {
        walkTo(16 * 13 + 8);
        // Standing at x 216 in the pit lowers the gauge from 4 to 3. Later hits empty it, which
        // costs a life, refills the gauge to 4 and puts the player back at x 40.
        Phone.until(() -> number("gaugeValue") == 3, 60);
        assertEquals(3, number("lives"));
        Phone.until(() -> number("lives") == 2, 200);
        assertEquals(4, number("gaugeValue"));
        assertEquals(40, number("playerX"));
    }

    @Test
    public void t5ExitPacksTheStatsSavesAndStartsTheNextLevel() throws Exception {
        // The swing over the pit is the fourth rope. Walking right reaches the exit.
        walkTo(166);
        Phone.press(Phone.FIRE);
        Phone.until(() -> !flag("attached"), 300);
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.until(() -> flag("levelCleared"), 400);
        Phone.display().keyReleased(Phone.RIGHT);
        // 4 ropes, all 4 of the level's items, reached
        assertEquals(0x04048004, GameScene.levelStats[0]);
        assertEquals(0x8000, GameScene.levelStats[1]);
        TileRenderer done = level();
        Phone.until(() -> {
            Scene next = CanvasUtil.currentScene;
            return next != done && next instanceof TileRenderer && ((TileRenderer) next).mapBuffer != null;
        }, 300);
        assertEquals(1, number("index"));
        // Level 1 was started by a cleared level, so the 200 coins carry over.
        assertEquals(200, GameScene.coins);
    }

    @Test
    public void t6PauseMenuResumesTogglesSoundScrollsHelpAndQuits() throws Exception {
        skipStory();
        // The pause menu: fire resumes, the second row toggles sound, the help page scrolls, and
        // the options lead to quitting. Quitting records the 200 coins as the fifth high score.
        Phone.press(Phone.SOFT2);
        assertTrue(flag("suspended"));
        Phone.press(Phone.FIRE);
        assertFalse(flag("suspended"));
        Phone.press(Phone.SOFT2, Phone.DOWN, Phone.FIRE);
        assertFalse(CanvasUtil.isSoundOn());
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(CanvasUtil.isSoundOn());
        assertTrue(flag("inSubMenu"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(Math.min(2, number("helpRows") - 9), number("scrollPos"));
        Phone.press(Phone.SOFT2, Phone.DOWN, Phone.FIRE);
        assertTrue(flag("inOptions"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 11, 100);
        assertEquals(200, ((int[]) Phone.get(MenuScreen.class, "hiScores"))[4]);
        Phone.press(Phone.SOFT2);
        Phone.until(() -> Phone.menuState() == 2, 100);
    }

    @Test
    public void t7GameOverShowsItsImageThenTheScoreEntry() throws Exception {
        // The low default score lets this run's 100 coins reach the fifth place.
        MenuScreen.defaultScores[4] = 10;
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.menuState() == 8, 100);
        startGame();
        assertEquals(0, number("index"));
        skipStory();
        // Each walk into the pit costs a life. After the third the game is over, its image is
        // shown, and the score entry (state 11) follows.
        for (int lives = 3; lives > 0; lives--) {
            walkTo(16 * 12 + 8);
            int left = lives - 1;
            Phone.until(() -> number("lives") == left, 400);
        }
        assertTrue(flag("gameOver"));
        assertNotNull(TileRenderer.gameOverImage);
        Phone.until(() -> Phone.menuState() == 11, 200);
        assertEquals(100, ((int[]) Phone.get(MenuScreen.class, "hiScores"))[4]);
        assertFalse(CanvasUtil.ready);
    }
}
