/*
 * Provides the shared machinery of a tile-map level scene on a fixed 240 by 320 screen. It reads a
 * layered map from a binary resource and keeps a wrap-around off-screen image of the visible
 * tiles, which scrollX and scrollY patch one 16-pixel strip at a time and drawBuffer blits. Layer
 * 1 of the map doubles as the collision grid for isBlocked and raycastTile, and layer 3 holds
 * run-length coded rows read by tileValue. A fixed pool of int-array particles lives on two linked
 * lists threaded through entry 15, and rope chains are flat int arrays built by initChain, moved
 * by relaxChain and applyDelta, and read by sampleChain and drawPolyline. The expected order is
 * loadHud and loadMapFile before rebuildView, resetObjectPool before spawnObjects, showDialog
 * before updateDialog and drawDialog, and releaseAssets once the dialog is over.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class GameScene extends Scene {
   /**
    * Bitmask of HUD parts that drawPopup must repaint. It is static, so every instance shares it.
    * handleInput sets it to 1, which drawPopup widens to -1 so that all parts repaint, and
    * drawPopup clears it to 0 after painting.
    */
   protected static short pendingDraw = 0;
   /**
    * Static, so the total outlives any one scene. drawPopup prints it beside the coin icon when
    * bit 4 of pendingDraw is set.
    */
   public static int coins;
   protected static String[] levelNames = new String[]{"bc1", "rb0", "bc2", "pb1", "pb2", "pb_boss1", "bc3", "pb_boss2", "pb_boss3", "bc4", "rb1", "rb3", "rb2", "rb4", "bc5", "cb1", "bc6", "cb2", "cb3", "cb_boss1", "cb_boss2", "cb_boss3", "bc7", "jb1", "jb2", "jb3", "jb_boss1", "jb_boss2", "jb_boss3", "bc9", "jb_boss4", "bc8", "jb_boss5"};
   /**
    * levelIndexOf scans this array linearly. Its length fixes both the size of levelStats and the
    * loop bound in lastOpenLevel.
    */
   public static byte[] levelIds = new byte[]{1, 3, 4, 5, 7, 8, 10, 11, 12, 13, 15, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 28, 30, 32};
   /**
    * One entry per levelIds entry, at the same index.
    */
   public static int[] levelStats = new int[levelIds.length];

   static final byte[] waveTable;

   static {
      waveTable = new byte[]{3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -2, -2, -2, -2, -2, -2, -3, -3, -3, -3, -3, -3, -2, -2, -2, -2, -2, -2, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3};
   }

   protected static int baseSpeed = 393216;
   protected static int maxSpeed = 524288;
   /**
    * Full value of gaugeValue. The constructor starts gaugeValue here, and drawPopup blacks out
    * the part of the gauge rectangle above gaugeValue / fullGauge.
    */
   protected static byte fullGauge = 4;
   protected static byte gravity = -13;
   protected static final byte[][] directions = new byte[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
   protected static final int halfStep = CanvasUtil.mulFixed(7*0x10000, 7*0x10000);
   protected short titleX;
   /**
    * Line count of the wrapped help text, as last returned by drawWrapped in drawMenu. handleInput
    * lets scrollPos go up to helpRows - 9, the nine rows the help box shows.
    */
   private int helpRows;
   /**
    * Head of the free list of objectPool slots, linked through entry 15 of each slot. It is -1
    * when the pool is exhausted, which makes spawnObjects stop early.
    */
   private int freeSlot;
   protected short mapX;
   protected short viewCenterX;
   protected short viewCenterY;
   protected short viewWidth;
   protected short viewHeight;
   protected short viewHalfW;
   protected short viewHalfH;
   /**
    * Upper clamps for the camera, set by rebuildView so that the last buffered column and row, at
    * camera + buffer size - 16, stay inside the map.
    */
   protected short maxCameraX;
   protected short maxCameraY;
   /**
    * Top-left map pixel of the buffered window. Its low four bits are the sub-tile scroll that
    * drawBuffer and drawTiles subtract, and the value shifted right by 4 is the first buffered
    * column.
    */
   protected short cameraX;
   protected short cameraY;
   /**
    * Render position subtracted by object, chain and polyline drawing. scrollX and scrollY keep it
    * equal to the camera.
    */
   protected short renderX;
   protected short renderY;
   /**
    * Buffer size in tiles (mapBuffer size / 16), one tile more than the view needs.
    */
   protected short tilesWide;
   protected short tilesHigh;
   protected short edgeX;
   protected short edgeY;
   protected short spawnX;
   protected short spawnY;
   public short mapCols;
   public short mapRows;
   private short bottomBarH;
   private short bottomBarY;
   /**
    * Ring-buffer origin: the buffer pixel where the camera's first column and row currently live.
    * It moves 16 pixels per column or row scrolled and wraps within 0..size-16, so only the newly
    * exposed strip has to be drawn.
    */
   private short bufOffX;
   private short bufOffY;
   private short textPos;
   private short textIndex;
   private short popupW;
   private short popupH;
   /**
    * Visible height of the popup in pixels: 0 when hidden and popupH when fully open. It changes
    * by 6 per tick while sliding.
    */
   private short popupAnim;
   /**
    * Ticks spent fully open in popup state 3. Reaching 50 starts the slide out.
    */
   private short popupTimer;
   /**
    * Position passed to the last setTouchPos that opened a popup. It is -1 after resetPopup, or
    * after the idle timeout in updatePopup clears it.
    */
   private short lastTouchX;
   private short lastTouchY;
   /**
    * Ticks since the recorded touch while the popup is idle. Past 100 the position is forgotten,
    * so the same spot can open the popup again.
    */
   private short idleTimer;
   protected short bottomLabelY;
   protected short hudRowH;
   protected short hudCenterX;
   protected short hudY;
   protected short hudLabelX;
   protected short hudLabelY;
   protected short hudCenter2X;
   /**
    * Highlighted row of the four-row pause menu, clamped to 0..3 in handleInput.
    */
   protected int menuSel;
   /**
    * Index of the first live object in objectPool, or -1 when none. New objects are pushed at the
    * front.
    */
   protected int activeHead;
   protected int scrollSpeed;
   /**
    * Pause-menu modes: inSubMenu shows the scrolling help text and inOptions the two-row options
    * list. handleInput and drawMenu test inSubMenu first.
    */
   private boolean inOptions;
   private boolean inSubMenu;
   protected short pauseX;
   protected short pauseY;
   protected short pauseW;
   protected short disposeHud;
   /**
    * hitX, hitY, hitCellX and hitCellY are written only when raycastTile returns true. They hold
    * the pixel where the ray enters the first blocking cell, and that cell's column and row.
    */
   public int hitY;
   public int hitCellX;
   public int hitCellY;
   protected short bulletX;
   protected short bulletY;
   protected short bulletSpeed;
   /**
    * Pixel size of mapBuffer chosen by rebuildView: the view size rounded up to a multiple of 16,
    * plus one spare tile, so a partly scrolled column or row still has a full strip behind it.
    */
   private int bufWidth;
   private int bufHeight;
   /**
    * Tile layers indexed [layer][row][column]. Layers 0 and 1 are drawn into mapBuffer, and layer
    * 1 is also the collision grid where codes 2 to 33 block. Layer 2 is drawn each frame by
    * drawTiles, and layer 3 holds run-length coded rows of varying length. Stored tile codes are
    * one more than the tile's index in its sheet.
    */
   public byte[][][] mapLayers;
   /**
    * Tile sheets by layer index, null where loadMapFile cleared the name. Each sheet is a grid of
    * 16-pixel tiles, and its column count is kept in tileCols at the same index.
    */
   public Image[] tileImages;
   protected short[] rowCounts;
   protected Animator playerSprite;
   protected short topBarH;
   protected Animator[] enemySprites;
   protected Graphics bufGraphics;
   /**
    * Object slots, read at entries 0 to 15. Entry 0 is the type index into objectTypes, 1 and 2
    * the position in 16.16, and 3 and 4 the velocity, with 4 subtracted from y. Entries 5 to 7
    * hold either -1, frame and frame timer for sheet particles, or an RGB colour. Then come 8
    * remaining life, 9 frame offset or dot size, 10 flag bits, 11 to 13 a packed three-point
    * trail, 14 draw group and 15 the list link.
    */
   protected int[][] objectPool;
   protected SpriteSheet osdSheet;
   protected short[] rowOffsets;
   protected Animator effectSprite;
   protected short startX;
   private BitmapFont fontLarge;
   private BitmapFont fontSmall;
   public byte[] tileCols;
   protected SpriteSheet playerSheet;
   protected Animator cursorSprite;
   protected Image cursorImage;
   protected StringBuffer labelBuf;
   /**
    * Dialog lines from splitText, consumed two at a time by nextDialogLine. textIndex is the next
    * unread entry.
    */
   private StringBuffer[] textLines;
   protected Animator popupSprite;
   protected SpriteSheet enemySheet;
   protected short hudCenterY;
   protected Image mapBuffer;
   protected SpriteSheet itemSheet;
   private Animator dialog;
   private StringBuffer dialogText;
   protected byte stageState;
   protected boolean levelCleared;
   protected SpriteSheet bossSheet;
   protected byte debugMode;
   protected boolean bossActive;
   protected SpriteSheet bulletSheet;
   protected byte bonusState;
   protected SpriteSheet explosionSheet;
   protected byte levelIndex;
   protected SpriteSheet pickupSheet;
   protected byte weaponType;
   protected boolean gameOver;
   protected SpriteSheet hazardSheet;
   protected SpriteSheet doorSheet;
   protected short hudCenterY2;
   protected boolean cameraLocked;
   protected short rowW;
   protected byte playerState;
   protected SpriteSheet platformSheet;
   protected boolean playerDead;
   protected SpriteSheet switchSheet;
   protected boolean exitOpen;
   protected SpriteSheet npcSheet;
   protected boolean shaking;
   protected SpriteSheet decorSheet;
   protected boolean invincible;
   protected short scoreX;
   protected SpriteSheet particleSheet;
   protected short scoreY;
   protected SpriteSheet iconSheet;
   protected byte gamePhase;
   protected short ropeCount;
   protected byte enemyState;
   private SpriteSheet dialogSheet;
   private boolean dialogDone;
   protected short itemsShown;
   protected byte bossState;
   protected short timerX;
   protected byte exitState;
   protected int timerValue;
   protected byte actionState;
   protected int scoreValue;
   protected byte animState;
   protected byte effectState;
   protected int ropePos;
   /**
    * Font choice for the current dialog line, set by nextDialogLine: 1 draws with CanvasUtil.font,
    * 2 with fontLarge, anything else with fontSmall. It is 0 after the last line.
    */
   private byte dialogMode;
   /**
    * Popup state: 0 idle, 1 sliding in, 2 only animating, 3 open and timing out, 4 sliding out.
    */
   private byte popupState;
   protected int bonusValue;
   public int hitX;
   /**
    * Which popupLabels entry the open popup shows. Kind 0 also closes early when the player moves
    * more than 32 pixels from the touch point.
    */
   private byte popupKind;
   private StringBuffer scratchText = new StringBuffer();
   protected StringBuffer[] labels = new StringBuffer[4];
   /**
    * Popup texts indexed by popup kind. showPopup copies the chosen one into statusBuf.
    */
   protected StringBuffer[] popupLabels = new StringBuffer[6];
   /**
    * First help line shown, counted in lines. drawMenu shifts the help text up by scrollPos lines
    * of lineHeight + 2 pixels.
    */
   private int scrollPos = 0;
   private int optionsSel = 0;
   /**
    * Particle kinds, one row per type index stored in slot entry 0. By use, columns 0 and 1 are
    * the max and min x speed, 2 and 3 the max and min y speed, and 4 over 5 a per-tick speed ratio
    * when 5 is non-zero. Column 6 is subtracted from the y speed each tick, 7 and 8 give the life
    * range, and 9 is -1 for sheet particles or else a base red. Columns 10 to 14 hold frame data
    * or colour bases and ranges, 15 and 16 the range of slot entry 9, 17 the spawn count, 18 the
    * draw group and 19 the initial flags.
    */
   private int[][] objectTypes = new int[][]{{196608, -196608, 196608, -196608, 40, 41, 13107, 40, 15, -1, 46, 0, 0, 0, 0, 1, 1, 0, 0, 0}, {196608, -196608, 196608, -196608, 40, 41, 0, 40, 15, -1, 51, 2, 6, 0, 0, 0, 0, 10, 1, 8}, {0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 11, 1, 6, 0, 0, 0, 0, 1, 1, 8}, {0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 0, 2, 4, 0, 0, 0, 0, 1, 1, 8}, {0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 0, 2, 4, 0, 0, 0, 0, 1, 1, 8}, {0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 3, 1, 6, 0, 0, 0, 0, 1, 1, 8}, {65536, -65536, 65536, -65536, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 1, 8}, {0, 0, 0, 0, 0, 0, 0, 40, 40, -1, 62, 0, 6, 0, 0, 0, 0, 1, 1, 8}, {-65536, -65536, 0, 0, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 1, 8}, {65536, 65536, 0, 0, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 1, 8}, {65536, -65536, 65536, -65536, 0, 0, 0, 40, 40, -1, 59, 2, 6, 0, 0, 0, 0, 1, 0, 8}, {131072, -131072, 131072, -131072, 0, 0, 13107, 40, 10, 255, 0, 255, 0, 255, 0, 1, 2, 10, 1, 0}, {131072, -131072, 131072, -131072, 0, 0, 13107, 40, 10, 255, 0, 255, 0, 255, 0, 1, 2, 1, 1, 0}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 86, 0, 0, 1, 6, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 92, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {-32768, -65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 95, 0, 0, 0, 0, 0, 0, 1, 1, 5}, {32768, 65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 96, 0, 0, 0, 0, 0, 0, 1, 1, 5}, {-32768, -65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 97, 0, 0, 0, 0, 0, 0, 1, 1, 5}, {32768, 65536, 65536, 196608, 0, 0, 26214, 40, 60, -1, 98, 0, 0, 0, 0, 0, 0, 1, 1, 5}, {196608, -196608, 196608, -196608, 40, 41, 0, 40, 15, -1, 51, 2, 6, 0, 0, 0, 0, 1, 1, 1}, {32768, 65536, 65536, 196608, 0, 0, 26214, 30, 40, 255, 0, 0, 0, 0, 0, 1, 1, 1, 1, 6}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 109, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 110, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 111, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 112, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 113, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 114, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1, 115, 0, 0, 1, 0, 0, 0, 1, 1, 5}, {0, 0, 0, 0, 0, 0, 26214, 20, 30, 255, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2}, {65536, -65536, 196608, -196608, 0, 0, 26214, 20, 30, -1, 86, 0, 0, 1, 6, 0, 0, 1, 1, 0}};
   protected short[][] tileData;
   protected int sceneTime;
   protected short playerX;
   protected short playerY;
   protected int cameraLagX;
   protected int cameraLagY;
   protected short moveDelay;
   protected int hitCount;
   protected byte direction;
   protected byte lastDirection;
   protected byte nextDirection;
   protected short lives;
   protected short gaugeValue;
   protected byte shotCount;
   protected byte jumpState;
   protected short fireDelay;
   protected short fireRate;
   protected short moveSpeed;
   protected byte rowTotal;
   protected short[][] rowData;
   protected short renderYOffset;
   protected byte spawnState;
   /**
    * Working copy used by relaxChain, so each constraint pass reads and writes positions apart
    * from the chain itself. Its 51 ints are three header entries plus twelve points of four, the
    * size initChain fills.
    */
   private int[] chainScratch;
   /**
    * Chain buffer with the same 51-int layout: [0] flags, [1] point count, [2] the value squared
    * segment lengths are compared with, then x, y, previous x and previous y per point, in 16.16.
    */
   protected int[] chainPoints;
   /**
    * Four bytes copied from the map file header by loadMapFile. It is allocated in the
    * constructor, and loadMapFile writes into it without allocating.
    */
   public byte[] header;
   /**
    * Text of the open popup. showPopup refills it and drawPopup wraps it into popupRect.
    */
   private StringBuffer statusBuf;
   /**
    * x, y, width and height of the popup's text area relative to the popup sprite, filled by
    * loadHud from the "pop" frame.
    */
   private short[] popupRect;

   /**
    * Clears CanvasUtil.ready, collects garbage, then switches the canvas to state 11. handleInput
    * calls it when the second options row is confirmed, and still runs resume afterwards.
    */
   protected static void endGame() {
      CanvasUtil.ready = false;
      CanvasUtil.collectGarbage();
      CanvasUtil.changeState((byte)11);
   }

   /**
    * Without allLevelsUnlocked, returns the index of the last entry in the unbroken run of
    * levelStats with bit 0x8000 set from the start. It returns 0 when the first entry lacks it.
    */
   public static int lastOpenLevel() {
      int last = 0;
      if (!MenuScreen.allLevelsUnlocked) {
         // Example: with bit 0x8000 set in entries 0, 1 and 2 but not in 3, the loop returns 2 at
         // i = 3. Set entries after the gap are never reached.
         for(int i = 0; i < levelIds.length; ++i) {
            if ((levelStats[i] & 0x8000) == 0) {
               return last;
            }

            last = i;
         }

         return last;
      }

      // Unlocked mode skips the scan and offers every entry.
      return levelStats.length - 1;
   }

   /**
    * Returns -1 when id is not in levelIds.
    */
   public static int levelIndexOf(int id) {
      // Example: id 5 sits at position 3 of levelIds, so the result is 3. The first match wins.
      for(int index = 0; index < levelIds.length; ++index) {
         if (levelIds[index] == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Walks a rectangle of cells, clamped to the map, and passes each positive layer-3 code to
    * TileRenderer.place with its cell coordinates. Callers pass ranges that reach five cells past
    * the buffered window, so the parts outside the map are cut off here. tileValue gives 0 for
    * skipped cells, so those are not placed.
    */
   private void drawTileRange(int left, int top, int right, int bottom) {
      int startCol = Math.max(0, left);
      int startRow = Math.max(0, top);
      int endCol = Math.min(this.mapCols - 1, right);
      int endRow = Math.min(this.mapRows - 1, bottom);

      for(int row = startRow; row <= endRow; ++row) {
         for(int col = startCol; col <= endCol; ++col) {
            int tile = this.tileValue((byte)3, col, row);
            if (tile > 0) {
               TileRenderer.place(tile, col, row);
            }
         }
      }

   }

   /**
    * Draws count cells of layers 0 and 1 into mapBuffer, starting at buffer pixel (x, y) and map
    * cell (col, row) and stepping both by (dCol, dRow), 16 pixels per cell. A code is drawn only
    * when code - 1 is at least 1, so codes 0 and 1 leave the buffer untouched. Example: with
    * tileCols[0] = 8, code 11 gives tile 10, source x (10 % 8) * 16 = 32 and source y (10 / 8) *
    * 16 = 16. Layer 0 is masked to 0..255, while a layer-1 byte of 128 or more reads as negative
    * and is skipped.
    */
   private void drawLayerSpan(int x, int y, int dCol, int dRow, int col, int row, int count) {
      int n = 0;

      while(n < count) {
         int tile0 = (this.mapLayers[0][row][col] & 255) - 1;
         if (tile0 >= 1) {
            int sx = tile0 % this.tileCols[0] << 4;
            int sy = tile0 / this.tileCols[0] << 4;
            CanvasUtil.drawImageRegion(this.bufGraphics, this.tileImages[0], sx, sy, 16, 16, x, y);
         }

         int tile1 = this.mapLayers[1][row][col] - 1;
         if (tile1 >= 1) {
            int sx = tile1 % this.tileCols[1] << 4;
            int sy = tile1 / this.tileCols[1] << 4;
            CanvasUtil.drawImageRegion(this.bufGraphics, this.tileImages[1], sx, sy, 16, 16, x, y);
         }

         ++n;
         row += dRow;
         col += dCol;
         y += dRow << 4;
         x += dCol << 4;
      }

   }

   /**
    * Prints two labels on the screen's last text line: labels[rightIndex] at x 240 with anchor 4,
    * and labels[leftIndex] at x 0 with anchor 0. A negative index skips that side.
    */
   private void drawSideLabels(Graphics graphics, int leftIndex, int rightIndex) {
      if (rightIndex >= 0) {
         CanvasUtil.font.drawText(graphics, this.labels[rightIndex], 240, 320 - CanvasUtil.font.getLineHeight() + 1, 4);
      }

      if (leftIndex >= 0) {
         CanvasUtil.font.drawText(graphics, this.labels[leftIndex], 0, 320 - CanvasUtil.font.getLineHeight() + 1, 0);
      }

   }

   /**
    * Pushes chain points by (dx, dy) in 16.16, starting at the point nearest pos and working back
    * to point 1, so point 0 never moves. pos is a 16.16 point index, rounded up when its fraction
    * is 32767 or more and clamped to the last point. A pos below half a point does nothing. Each
    * point further back gets mulFixed of the previous push by 45875. Only current positions
    * change, so relaxChain's next step reads the push as velocity.
    */
   protected static void applyDelta(int[] chain, int dx, int dy, int pos) {
      int index = pos >> 16;
      int frac = 65535 & pos;
      if (index != 0 || frac >= 32767) {
         if (frac >= 32767) {
            ++index;
         }

         if (index >= chain[1]) {
            index = chain[1] - 1;
         }

         int offset = (index << 2) + 3;

         while(index > 0) {
            chain[offset] += dx;
            chain[offset + 1] += dy;
            --index;
            offset -= 4;
            dx = CanvasUtil.mulFixed(dx, 45875);
            dy = CanvasUtil.mulFixed(dy, 45875);
         }

      }
   }

   /**
    * Sets up a 12-point chain in the layout above, going from (x, y) toward (endX, endY): flag
    * word 1, point count 12, and chain[2] from mulFixed(655360, 655360) as the rest-length value.
    * Points sit at step/12 of the way for steps 0 to 11, so the last point is at eleven twelfths.
    * With x 0 and endX 24, point 6 lies at x 12. Previous positions equal current ones, so the
    * chain starts at rest. The array needs at least 51 entries.
    */
   protected static void initChain(int[] chain, int x, int y, int endX, int endY) {
      int fixedX = x << 16;
      int fixedY = y << 16;
      int deltaX = (endX << 16) - fixedX;
      int deltaY = (endY << 16) - fixedY;
      chain[0] = 1;
      chain[1] = 12;
      chain[2] = CanvasUtil.mulFixed(655360, 655360);
      int offset = 3;

      for(int step = 0; step < 12; ++step) {
         chain[offset + 2] = chain[offset] = step * deltaX / 12 + fixedX;
         int py = step * deltaY / 12 + fixedY;
         chain[offset + 1] = py;
         chain[offset + 3] = py;
         offset += 4;
      }

   }

   /**
    * Interpolates a point along the chain. pos is a 16.16 point index, so 0x28000 gives halfway
    * between points 2 and 3. Past the second-to-last point it clamps to the last segment with a
    * full fraction of 65536. out[0] and out[1] receive the pixel position. A four-entry out also
    * receives the segment's starting previous position plus the same step, in pixels.
    */
   protected static void sampleChain(int[] chain, int pos, int[] out) {
      int index = pos >> 16;
      int frac = 65535 & pos;
      if (index >= chain[1] - 1) {
         index = chain[1] - 2;
         frac = 65536;
      }

      int offset = (index << 2) + 3;
      int nextOffset = offset + 4;
      int dx = chain[nextOffset] - chain[offset];
      int dy = chain[nextOffset + 1] - chain[offset + 1];
      int stepY;
      int stepX;
      // A zero fraction skips mulFixed and lands exactly on point index.
      if (frac != 0) {
         stepX = CanvasUtil.mulFixed(dx, frac);
         stepY = CanvasUtil.mulFixed(dy, frac);
      } else {
         stepY = 0;
         stepX = 0;
      }

      out[0] = chain[offset] + stepX >> 16;
      out[1] = chain[offset + 1] + stepY >> 16;
      if (out.length == 4) {
         out[2] = stepX + chain[offset + 2] >> 16;
         out[3] = stepY + chain[offset + 3] >> 16;
      }

   }

   /**
    * Loads the next speaker and text pair from textLines into dialogText, wrapped to the width of
    * the dialog sheet's "text" rect. It resets the reveal position, picks dialogMode from the
    * speaker name and starts the speaker's looping animation. Once textLines is used up it returns
    * false, with the text cleared and dialogMode 0. textLines needs an even count, because a
    * speaker line is always followed by a read of its text.
    */
   private boolean nextDialogLine() {
      boolean hasLine;
      if (this.textIndex == this.textLines.length) {
         this.dialogMode = 0;
         this.dialogText.setLength(0);
         hasLine = false;
      } else {
         // Lines come in pairs: the speaker's animation name, then the spoken text.
         String speaker = this.textLines[this.textIndex++].toString();
         short[] bounds = new short[]{0, 0, 0, 0};
         this.dialogSheet.findOpRect(0, 0, "text", bounds);
         CanvasUtil.font.wrapText(this.dialogText, this.textLines[this.textIndex++], bounds[2]);
         this.textPos = 0;
         // Four speaker names pick mode 1, four others pick mode 2, and every other name picks
         // mode 3. drawDialog maps these to the default, large and small fonts.
         if (!speaker.equals("bat2") && !speaker.equals("pen4") && !speaker.equals("rid4") && !speaker.equals("jok4")) {
            if (!speaker.equals("bat1") && !speaker.equals("pen3") && !speaker.equals("rid3") && !speaker.equals("jok3")) {
               this.dialogMode = 3;
            } else {
               this.dialogMode = 2;
            }
         } else {
            this.dialogMode = 1;
         }

         this.dialog.playLoopNamed(speaker);
         hasLine = true;
      }

      return hasLine;
   }

   /**
    * Redraws one map row across the whole buffer at buffer y screenY, split at the ring's wrap
    * point. Example: a buffer 256 wide with bufOffX 64 gets 12 cells from x 64 to the buffer edge.
    * The remaining tilesWide - 12 cells follow from x 0, continuing at map column col + 12.
    */
   private void drawColStrip(int screenY, int row) {
      int col = this.cameraX >> 4;
      int count = this.mapBuffer.getWidth() - this.bufOffX >> 4;
      this.drawLayerSpan(this.bufOffX, screenY, 1, 0, col, row, count);
      this.drawLayerSpan(0, screenY, 1, 0, col + count, row, this.tilesWide - count);
   }

   /**
    * Vertical twin of drawColStrip: redraws one map column down the whole buffer at buffer x
    * screenX, first from bufOffY to the bottom edge, then the wrapped remainder from y 0.
    */
   private void drawRowStrip(int screenX, int col) {
      int row = this.cameraY >> 4;
      int count = this.mapBuffer.getHeight() - this.bufOffY >> 4;
      this.drawLayerSpan(screenX, this.bufOffY, 0, 1, col, row, count);
      this.drawLayerSpan(screenX, 0, 0, 1, col, row + count, this.tilesHigh - count);
   }

   /**
    * Empties the pool: each slot but the last is linked to the next through entry 15, the last
    * slot ends the free list with -1, and the active list is emptied. Run it before the first
    * spawnObjects so the free list exists.
    */
   protected final void resetObjectPool() {
      for(int i = 0; i < this.objectPool.length - 1; ++i) {
         this.objectPool[i][0] = 0;
         this.objectPool[i][15] = i + 1;
      }

      this.objectPool[this.objectPool.length - 1][15] = -1;
      this.activeHead = -1;
      this.freeSlot = 0;
   }

   /**
    * Advances every live object by one tick, walking the active list while tracking the previous
    * node so expired objects can be unlinked in place. Each tick costs one life point, and an
    * object reaching 0 still moves this tick before it is released at the end. In order, velocity
    * is applied, the trail shifted, speed scaled and lowered, and sheet particles step their
    * frames.
    */
   protected final void rebuildObjectList() {
      int node = this.activeHead;
      int prev = -1;

      int next;
      for(; node >= 0; node = next) {
         int remove = 0;
         int[] obj = this.objectPool[node];
         int[] type = this.objectTypes[obj[0]];
         next = obj[15];
         --obj[8];
         if (obj[8] <= 0) {
            remove = 1;
         }

         // Flag 4 bounces: each axis moves separately, and if the new cell blocks, the move is
         // undone and that speed reversed and halved. Example: an x speed of 0x40000 into a wall
         // becomes -0x20000. A vertical hit also halves the x speed.
         if ((obj[10] & 4) != 0) {
            obj[1] += obj[3];
            if (this.isBlocked(obj[1] >> 16, obj[2] >> 16)) {
               obj[1] -= obj[3];
               obj[3] = -obj[3] >> 1;
            }

            obj[2] -= obj[4];
            if (this.isBlocked(obj[1] >> 16, obj[2] >> 16)) {
               obj[2] += obj[4];
               obj[4] = -obj[4] >> 1;
               obj[3] >>= 1;
            }
         } else {
            obj[1] += obj[3];
            obj[2] -= obj[4];
         }

         // Flag 2 keeps a trail: the two older points shift back, and the current pixel position
         // is packed with x in the low 16 bits and y in the high 16.
         if ((obj[10] & 2) != 0) {
            obj[13] = obj[12];
            obj[12] = obj[11];
            obj[11] = obj[1] >> 16 & 0xffff | obj[2] & ~0xffff;
         }

         // Both speeds are multiplied by type[4] / type[5] each tick (40/41 for type 0). Then
         // type[6] is taken off the y speed, which the y update subtracts from y.
         if (type[5] != 0) {
            obj[3] = obj[3] * type[4] / type[5];
            obj[4] = obj[4] * type[4] / type[5];
         }

         obj[4] -= type[6];
         // Only sheet particles with a non-zero type[11] and flag 8 or 16 animate. Every type[12]
         // ticks the frame moves up until it reaches type[10] + type[11]. Then flag 16 restarts at
         // type[10]; without it the object is released.
         if (obj[5] == -1 && type[11] != 0 && (obj[10] & 24) != 0) {
            --obj[7];
            if (obj[7] <= 0 && obj[6] < type[10] + type[11]) {
               ++obj[6];
               obj[7] = type[12];
            } else if (obj[7] <= 0 && obj[6] >= type[10] + type[11]) {
               if ((obj[10] & 16) != 0) {
                  obj[6] = type[10];
                  obj[7] = type[12];
               } else {
                  remove = 1;
               }
            }
         }

         // After a release, node becomes prev, so prev keeps pointing at the last surviving node.
         // next was read before the unlink.
         if (remove != 0) {
            this.releaseObject(node, prev);
            node = prev;
         }

         prev = node;
      }

   }

   /**
    * Recreates mapBuffer and fills it for a camera placed around playerX and playerY. It needs
    * loadHud first for the bar heights, and loadMapFile for the map size and layers. Example: a
    * top bar of 30 and a bottom bar of 40 leave a 250-pixel view; 250 rounds up to 256 and the
    * spare tile makes the buffer 272 high, while the 240 width becomes 256.
    */
   protected final void rebuildView() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.renderX = this.cameraX;
      this.renderY = this.cameraY;
      this.bufOffX = this.bufOffY = 0;
      this.renderYOffset = this.topBarH;
      this.viewWidth = 240;
      this.viewHeight = (short)(320 - (this.topBarH + this.bottomBarH));
      this.viewHalfW = this.viewWidth;
      this.viewHalfH = this.viewHeight;
      this.bufWidth = this.viewWidth - (this.viewWidth & 15);
      if (this.bufWidth < this.viewWidth) {
         this.bufWidth += 16;
      }

      this.bufWidth += 16;
      this.bufHeight = this.viewHeight - (this.viewHeight & 15);
      if (this.bufHeight < this.viewHeight) {
         this.bufHeight += 16;
      }

      this.bufHeight += 16;
      this.mapBuffer = Image.createImage(this.bufWidth, this.bufHeight);
      this.bufGraphics = this.mapBuffer.getGraphics();
      this.bufGraphics.setColor(0);
      this.bufGraphics.fillRect(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
      this.tilesWide = (short)(this.mapBuffer.getWidth() >> 4);
      this.tilesHigh = (short)(this.mapBuffer.getHeight() >> 4);
      this.viewCenterX = (short)(16 + (this.viewHalfW >> 1));
      this.viewCenterY = (short)((this.viewHalfH >> 1) - 48);
      this.maxCameraX = (short)(16 + (this.mapCols << 4) - this.bufWidth - 1);
      this.maxCameraY = (short)((this.mapRows << 4) - this.bufHeight + 16 - 1);
      // The window first starts half a view before the player. Its end is then clamped to the map
      // edge and the start pulled back from that end, so near the right or bottom edge the whole
      // buffer still holds map cells.
      int startCol = Math.max(0, this.playerX - (this.viewHalfW >> 1) >> 4);
      int startRow = Math.max(0, this.playerY - (this.viewHalfH >> 1) >> 4);
      int endCol = Math.min(this.mapCols, startCol + this.tilesWide) - 1;
      int endRow = Math.min(this.mapRows, startRow + this.tilesHigh) - 1;
      int col0 = endCol - (this.tilesWide - 1);
      int row0 = endRow - (this.tilesHigh - 1);
      this.cameraX = (short)(col0 << 4);
      this.cameraY = (short)(row0 << 4);
      this.renderX = this.cameraX;
      this.renderY = this.cameraY;

      int row;
      // Rows are drawn at buffer y 0, 16, 32 and so on. After a full set of tilesHigh rows,
      // bufOffY equals the buffer height and wraps to 0, leaving the ring origin at the top.
      for(row = row0; row <= endRow; ++row) {
         this.drawColStrip(this.bufOffY, row);
         this.bufOffY += 16;
      }

      if (this.bufOffY >= this.bufHeight) {
         this.bufOffY = 0;
      }

      // The layer-3 range reaches five cells beyond the buffered window on every side.
      // drawTileRange clips it to the map.
      col0 -= 5;
      row0 -= 5;
      endCol += 5;
      endRow += 5;
      this.drawTileRange(col0, row0, endCol, endRow);
   }

   /**
    * Returns the popup to idle and hidden and forgets the last touch position, so the next
    * setTouchPos opens it.
    */
   protected final void resetPopup() {
      this.popupState = 0;
      this.popupAnim = 0;
      this.lastTouchX = -1;
      this.lastTouchY = -1;
      this.idleTimer = 0;
   }

   /**
    * Steps the popup state once per tick. Example: with popupH 40 the slide in takes 7 ticks (42,
    * clamped to 40). It then stays open for 50 ticks of state 3 and slides out over 7 more.
    */
   protected final void updatePopup() {
      switch(this.popupState) {
      case 0:
         // While idle with a recorded touch, the position is forgotten after more than 100 ticks,
         // so the same spot can open the popup again.
         if (this.lastTouchX != -1 && this.idleTimer++ > 100) {
            this.lastTouchY = -1;
            this.lastTouchX = -1;
            this.idleTimer = 0;
         }
         break;
      case 1:
         this.popupSprite.advance();
         this.popupAnim += 6;
         if (this.popupAnim >= this.popupH) {
            this.popupAnim = this.popupH;
            this.popupState = 3;
            this.popupTimer = 0;
         }
         break;
      case 2:
         this.popupSprite.advance();
         break;
      case 3:
         this.popupSprite.advance();
         // For kind 0 the timer jumps to 50 once the player is more than 32 pixels from the touch
         // point on either axis, so the popup starts closing on this tick.
         if (this.popupKind == 0) {
            int dx = this.playerX - this.lastTouchX;
            int dy = this.playerY - this.lastTouchY;
            if (Math.abs(dx) > 32 || Math.abs(dy) > 32) {
               this.popupTimer = 50;
            }
         }

         if (++this.popupTimer >= 50) {
            this.popupState = 4;
         }
         break;
      case 4:
         this.popupSprite.advance();
         this.popupAnim -= 6;
         if (this.popupAnim <= 0) {
            this.popupAnim = 0;
            this.popupState = 0;
         }
      }

   }

   /**
    * Loads the HUD sheet and derives all HUD geometry from its named frames and rectangles: popup
    * size and text area, top and bottom bar heights, and the centres of the HUD rectangles.
    * bottomBarY is 320 minus the bottom bar height, since a 240 by 320 screen is assumed
    * throughout. Any exception is swallowed, so if loading fails the fields keep their earlier
    * values. rebuildView and drawPopup depend on these fields.
    */
   protected final void loadHud() {
      try {
         this.osdSheet = SpriteSheet.load("osd.csa3");
         this.popupSprite = new Animator();
         this.popupSprite.setFrames(this.osdSheet);
         this.osdSheet.getNamedOpRect("pop", "text", this.popupRect);
         short[] popBounds = this.osdSheet.getBounds("pop");
         // popupW is the bounds' x plus width, so drawPopup's x of 240 - popupW puts the frame's
         // right edge at the screen edge.
         this.popupW = (short)(popBounds[2] + popBounds[0]);
         this.popupH = popBounds[3];
         Scene.tickFrame();
         this.topBarH = this.osdSheet.getBounds("top")[3];
         this.bottomBarH = this.osdSheet.getBounds("bot")[3];
         this.bottomBarY = (short)(320 - this.bottomBarH);
         short[] rect1 = this.osdSheet.getOpRect(0, 0, 1, null);
         this.hudCenterX = (short)(rect1[0] + (rect1[2] >> 1));
         this.hudY = rect1[1];
         short[] rect2 = this.osdSheet.getOpRect(0, 0, 2, null);
         this.hudCenter2X = (short)(rect2[0] + (rect2[2] >> 1));
         this.hudCenterY2 = rect2[1];
         short[] rect3 = this.osdSheet.getOpRect(0, 0, 3, null);
         this.hudCenterY = (short)(rect3[0] + (rect3[2] >> 1));
         this.hudRowH = rect3[1];
         short[] rect4 = this.osdSheet.getOpRect(0, 0, 4, null);
         this.hudLabelX = (short)(rect4[0] + (rect4[2] >> 1));
         this.hudLabelY = rect4[1];
         short[] rect5 = this.osdSheet.getOpRect(1, 0, 2, null);
         this.startX = rect5[0];
         this.bottomLabelY = (short)(rect5[1] + this.bottomBarY);
      } catch (Exception e) {
      }

   }

   /**
    * Reads keys for the pause menu in one of three modes (help text, options list or main list).
    * It sets pendingDraw to 1 so the whole HUD repaints afterwards. Mask 2 decreases the selection
    * or scroll by one and mask 4 increases it by one, each clamped.
    */
   protected final void handleInput() {
      pendingDraw = 1;
      boolean activate = false;
      if (this.inSubMenu) {
         // The 4194304 key leaves the help text. Scrolling stops at helpRows - 9, so the last nine
         // lines stay in view.
         if (CanvasUtil.isKeyPressed(4194304) && this.inSubMenu) {
            this.inSubMenu = false;
         }

         if (CanvasUtil.isKeyPressed(2)) {
            if (this.scrollPos > 0) {
               --this.scrollPos;
            }
         } else if (CanvasUtil.isKeyPressed(4) && this.scrollPos < this.helpRows - 9) {
            ++this.scrollPos;
         }
      } else if (this.inOptions) {
         if (CanvasUtil.isKeyPressed(2)) {
            --this.optionsSel;
            if (this.optionsSel < 0) {
               this.optionsSel = 0;
            }
         } else if (CanvasUtil.isKeyPressed(4) && ++this.optionsSel > 1) {
            this.optionsSel = 1;
         }

         // Confirming row 1 ends the game and then resumes; row 0 only returns to the main list.
         // Either way the options cursor resets.
         if (CanvasUtil.isKeyPressed(2097153)) {
            this.inOptions = false;
            if (this.optionsSel == 1) {
               endGame();
               activate = true;
            }

            this.optionsSel = 0;
         }
      } else {
         if (CanvasUtil.isKeyPressed(2)) {
            --this.menuSel;
            if (this.menuSel < 0) {
               this.menuSel = 0;
            }
         } else if (CanvasUtil.isKeyPressed(4)) {
            ++this.menuSel;
            if (this.menuSel > 3) {
               this.menuSel = 3;
            }
         }

         // Row 1 toggles sound, row 2 opens the help text from its top, row 0 sets activate, and
         // row 3 opens the options list with menuSel reset to 0.
         if (this.menuSel == 1) {
            if (CanvasUtil.isKeyPressed(2097152) || CanvasUtil.isKeyPressed(1)) {
               CanvasUtil.setSoundOn(!CanvasUtil.isSoundOn());
            }
         } else if (this.menuSel == 2) {
            if (CanvasUtil.isKeyPressed(1) || CanvasUtil.isKeyPressed(2097152)) {
               this.scrollPos = 0;
               this.inSubMenu = true;
            }
         } else if (CanvasUtil.isKeyPressed(1) || CanvasUtil.isKeyPressed(2097152)) {
            if (this.menuSel == 0) {
               activate = true;
            } else if (this.menuSel == 3) {
               this.inOptions = true;
               this.menuSel = 0;
            }
         }
      }

      // activate calls resume() and collects garbage. It is set by row 0 or by the options path
      // that called endGame.
      if (activate) {
         this.resume();
         CanvasUtil.collectGarbage();
      }

   }

   /**
    * Returns the layer-3 code at cell (x, y) by decoding the row's run-length form. A byte with
    * the high bit set skips as many columns as its low seven bits; any other byte is the code for
    * one column. Example: the row {0x83, 5, 7} skips columns 0 to 2, so x 3 gives 5, x 4 gives 7,
    * and x 1 or x 6 gives 0. Cells outside the map give 0.
    */
   public final int tileValue(byte mode, int x, int y) {
      if (x >= 0 && x < this.mapCols && y >= 0 && y < this.mapRows) {
         // Rows are run-length encoded: a byte with the high bit set skips that many columns.
         byte[] data = this.mapLayers[3][y];
         int column = 0;

         for(int i = 0; i < data.length; ++i) {
            byte code = data[i];
            if ((code & 128) != 0) {
               column += code & 127;
               if (x < column) {
                  return 0;
               }
            } else {
               if (x == column) {
                  return code;
               }

               ++column;
            }
         }
      }

      return 0;
   }

   /**
    * Layer-1 code at a cell. Cells outside the map read as 1.
    */
   protected final int tileAt(int x, int y) {
      return x >= 0 && y >= 0 && x < this.mapCols && y < this.mapRows ? this.mapLayers[1][y][x] : 1;
   }

   /**
    * Overwrites the layer-3 code of column x in row y, walking the run-length data as tileValue
    * does. The value is stored with the high bit cleared, so it cannot turn into a skip byte. If x
    * lies in a skipped run or past the row's data, nothing changes, because runs are never split.
    * y must be a valid row index, or the array access throws.
    */
   public final void setTileValue(byte mode, int x, int y, byte value) {
      int column = 0;
      byte[] data = this.mapLayers[3][y];

      for(int i = 0; i < data.length; ++i) {
         byte code = data[i];
         if ((code & 128) != 0) {
            column += code & 127;
         } else {
            if (x == column) {
               data[i] = (byte)(value & 127);
               return;
            }

            ++column;
         }
      }

   }

   /**
    * Opens dialog set index: switches gamePhase to 5, loads the dialog sheet, its animator, the
    * text pairs from "bc.cxt" and two fonts, then shows the first line. pushLayer and popLayer
    * bracket the loading, and the five tickFrame calls match loadTotal 5. Exceptions are
    * swallowed, so popLayer always runs, but the steps after a failing one are not done.
    */
   protected final void showDialog(int index) {
      try {
         Scene.pushLayer();
         this.gamePhase = 5;
         this.dialogDone = false;
         this.textIndex = 0;
         this.dialogMode = 0;
         CanvasUtil.loadTotal = 5;
         CanvasUtil.loadDone = 0;
         Scene.tickFrame();
         this.dialogSheet = SpriteSheet.load("bc.csa3");
         this.dialog = new Animator();
         this.dialog.setFrames(this.dialogSheet);
         this.dialog.playRepeated(0, 1, 1);
         Scene.tickFrame();
         Scene.tickFrame();
         this.textLines = CanvasUtil.splitText("bc.cxt", index);
         this.dialogText = new StringBuffer();
         Scene.tickFrame();
         this.fontLarge = BitmapFont.loadFont("9", 7196662);
         this.fontSmall = BitmapFont.loadFont("9", 65280);
         this.nextDialogLine();
         Scene.tickFrame();
      } catch (Exception e) {
      }

      Scene.popLayer();
   }

   /**
    * Spawns up to type[17] objects of one kind at pixel (x, y). Each is popped from the free list
    * and pushed at the head of the active list. Speeds are drawn between the type's min and max,
    * then extraDx and extraDy are added. Spawning stops quietly when the free list runs out.
    */
   protected final void spawnObjects(int x, int y, int typeIndex, int extraDx, int extraDy) {
      byte count = (byte)this.objectTypes[typeIndex][17];

      for(int spawned = 0; spawned < count; ++spawned) {
         int[] slot;
         if (this.freeSlot < 0) {
            slot = null;
         } else {
            int head = this.freeSlot;
            slot = this.objectPool[this.freeSlot];
            this.freeSlot = slot[15];
            slot[15] = this.activeHead;
            this.activeHead = head;
         }

         if (slot == null) {
            break;
         }

         int[] type = this.objectTypes[typeIndex];
         slot[0] = typeIndex;
         slot[1] = x << 16;
         slot[2] = y << 16;
         slot[10] = type[19];
         // Example for type 0: the x speed is -196608 plus CanvasUtil.random(393216), before
         // extraDx is added.
         slot[3] = type[1] + CanvasUtil.random(type[0] - type[1]);
         slot[4] = type[3] + CanvasUtil.random(type[2] - type[3]);
         slot[3] += extraDx;
         slot[4] += extraDy;
         slot[14] = type[18];
         // Sheet particles take start frame type[10], plus CanvasUtil.random(type[14]) when that
         // is non-zero, and frame delay type[12]. Other kinds draw each RGB component from a base
         // and range pair.
         if (type[9] == -1) {
            slot[5] = -1;
            slot[6] = type[10];
            slot[7] = type[12];
            if (type[14] != 0) {
               slot[6] += CanvasUtil.random(type[14]);
            }
         } else {
            slot[5] = type[9] + CanvasUtil.random(type[10]);
            slot[6] = type[11] + CanvasUtil.random(type[12]);
            slot[7] = type[13] + CanvasUtil.random(type[14]);
         }

         // All three trail points start at the spawn point, packed as in rebuildObjectList.
         if ((slot[10] & 2) != 0) {
            slot[11] = slot[1] >> 16 | slot[2] & ~0xffff;
            slot[12] = slot[11];
            slot[13] = slot[11];
         }

         // Life is type[8] plus random(type[7] - type[8]), and entry 9 is type[15] plus
         // random(type[16] - type[15]).
         slot[8] = type[8] + CanvasUtil.random(type[7] - type[8]);
         int baseValue = type[15];
         slot[9] = CanvasUtil.random(type[16] - type[15]) + baseValue;
      }

   }

   /**
    * Reads a map resource into mapLayers, tileImages and tileCols, after dropping the old ones.
    * The layout is: short version, short columns, short rows, short layer count, a byte tile-set
    * count, one skipped byte, short tile size, four header bytes, then the tile-set names as UTF
    * strings and each layer's data. It throws when the resource cannot be opened, and read errors
    * propagate.
    */
   public final void loadMapFile(String path, boolean reload) throws Exception {
      if (this.mapLayers != null) {
         this.mapLayers = null;
      }

      if (this.tileImages != null) {
         this.tileImages = null;
      }

      InputStream stream = CanvasUtil.openResource(path);
      if (stream == null) {
         throw new Exception("Could not load map file " + path);
      } else {
         DataInputStream in = new DataInputStream(stream);
         short version = in.readShort();
         this.mapCols = in.readShort();
         this.mapRows = in.readShort();
         short layerCount = in.readShort();
         byte tileSetCount = in.readByte();
         in.readByte();
         short tileSize = in.readShort();
         this.header[0] = in.readByte();
         this.header[1] = in.readByte();
         this.header[2] = in.readByte();
         this.header[3] = in.readByte();
         this.mapLayers = new byte[layerCount][][];
         String[] names = new String[tileSetCount];

         for(int i = 0; i < tileSetCount; ++i) {
            names[i] = in.readUTF();
         }

         // From version 7 each layer starts with a skipped byte and a packed flag; older files
         // have a skipped short and are never packed. A packed layer, and every layer of an older
         // file, clears the tile-set name with the same index, so no sheet loads for it.
         for(int i = 0; i < layerCount; ++i) {
            boolean packed;
            if (version >= 7) {
               in.readByte();
               packed = in.readBoolean();
            } else {
               in.readShort();
               names[i] = null;
               packed = false;
            }

            // Packed rows each start with a short length, so rows can differ in size; this is the
            // run-length form tileValue reads. Unpacked layers hold rows times columns bytes, row
            // by row.
            if (packed) {
               names[i] = null;
               this.mapLayers[i] = new byte[this.mapRows][];

               for(int row = 0; row < this.mapRows; ++row) {
                  short len = in.readShort();
                  this.mapLayers[i][row] = new byte[len];

                  for(int col = 0; col < len; ++col) {
                     this.mapLayers[i][row][col] = in.readByte();
                  }
               }
            } else {
               this.mapLayers[i] = new byte[this.mapRows][this.mapCols];

               for(int row = 0; row < this.mapRows; ++row) {
                  for(int col = 0; col < this.mapCols; ++col) {
                     byte cell = in.readByte();
                     this.mapLayers[i][row][col] = cell;
                  }
               }
            }
         }

         in.close();
         this.tileImages = new Image[names.length];
         this.tileCols = new byte[names.length];

         // Only names still set get a sheet. tileCols is the sheet width over tileSize (for
         // example 128 / 16 = 8), while drawing always cuts 16-pixel tiles.
         for(int i = 0; i < names.length; ++i) {
            if (names[i] != null) {
               this.tileImages[i] = CanvasUtil.loadImage(names[i]);
               this.tileCols[i] = (byte)(this.tileImages[i].getWidth() / tileSize);
            }
         }

      }
   }

   /**
    * Draws the live objects whose draw group (entry 14) equals typeFilter. Sheet particles use
    * frame entry 6 plus entry 9 and are offset by half their width. With flag 1 clear they are
    * offset by half their height, and with it set by their full height. Other objects draw a
    * filled arc of size entry 9 + 1 in their RGB colour. With flag 2 they draw three line segments
    * along the trail instead: white, yellow, then red, from newest to oldest.
    */
   protected final void drawObjects(Graphics graphics, int typeFilter) {
      int[] obj;
      for(int node = this.activeHead; node >= 0; node = obj[15]) {
         obj = this.objectPool[node];
         if (obj[14] == typeFilter) {
            if (obj[5] == -1) {
               int frame = obj[6] + obj[9];
               int px = (obj[1] >> 16) - this.cameraX;
               int py = (obj[2] >> 16) - this.cameraY;
               this.particleSheet.drawPart(graphics, 0, frame, px - (this.particleSheet.getFrameWidth(frame) >> 1), py - (this.particleSheet.getFrameHeight(frame) >> ((obj[10] & 1) == 0 ? 1 : 0)));
            } else {
               graphics.setColor(obj[5], obj[6], obj[7]);
               if ((obj[10] & 2) == 0) {
                  int x = (obj[1] >> 16) - this.renderX;
                  graphics.fillArc(x, (obj[2] >> 16) - this.renderY + this.renderYOffset, obj[9] + 1, obj[9] + 1, 0, 360);
               } else {
                  int x1 = (obj[1] >> 16) - this.renderX;
                  int y1 = this.renderYOffset + ((obj[2] >> 16) - this.renderY);
                  int x2 = (short)obj[11] - this.renderX;
                  int y2 = this.renderYOffset + ((obj[11] >> 16) - this.renderY);
                  int x3 = (short)obj[12] - this.renderX;
                  int y3 = this.renderYOffset + ((obj[12] >> 16) - this.renderY);
                  int x4 = (short)obj[13] - this.renderX;
                  int y4 = this.renderYOffset + ((obj[13] >> 16) - this.renderY);
                  graphics.setColor(255, 255, 255);
                  graphics.drawLine(x1, y1, x2, y2);
                  graphics.setColor(255, 255, 0);
                  graphics.drawLine(x2, y2, x3, y3);
                  graphics.setColor(255, 0, 0);
                  graphics.drawLine(x3, y3, x4, y4);
               }
            }
         }
      }

   }

   /**
    * Draws chain[1] - 1 line segments between successive chain points, converting 16.16 to screen
    * pixels by subtracting the render position and adding renderYOffset. The caller sets the
    * colour.
    */
   protected final void drawPolyline(Graphics graphics, int[] chain) {
      int offset = 3;

      for(int seg = 0; seg < chain[1] - 1; ++seg) {
         int next = offset + 4;
         int x1 = (chain[offset] >> 16) - this.renderX;
         int y1 = this.renderYOffset + ((chain[offset + 1] >> 16) - this.renderY);
         int x2 = (chain[next] >> 16) - this.renderX;
         graphics.drawLine(x1, y1, x2, (chain[next + 1] >> 16) - this.renderY + this.renderYOffset);
         offset += 4;
      }

   }

   /**
    * Opens a kind-0 popup when the popup is idle and the position differs from the last one
    * recorded, then records the position and restarts the idle timer. Repeated calls with the same
    * position do nothing until updatePopup forgets it after its timeout.
    */
   protected final void setTouchPos(short x, short y) {
      if (this.popupState == 0 && (this.lastTouchX != x || this.lastTouchY != y)) {
         this.showPopup((byte)0);
         this.lastTouchX = x;
         this.lastTouchY = y;
         this.idleTimer = 0;
      }

   }

   /**
    * Advances a chain by one tick: a Verlet step moves each free point, then ten passes pull
    * over-long segments back toward the rest length. ropePos is a 16.16 point index, rounded as in
    * applyDelta, and marks the focus point. Point 0 never moves, and with the pin flag the last
    * point never moves either.
    */
   protected final void relaxChain(int[] chain, int ignored, boolean flag) {
      // When bit 2 of the header is set, the last point of the chain stays fixed.
      boolean pinned = (chain[0] & 2) != 0;
      int last = (chain[1] - 1 << 2) + 3;
      int lastSeg = pinned ? last - 4 : last;
      int focus = this.ropePos >> 16;
      if ((this.ropePos & 0xffff) >= 32767) {
         ++focus;
      }

      // Offset of the focus point in the array, clamped to the last point. Example: ropePos
      // 0x38000 rounds to point 4, at offset 4 * 4 + 3 = 19.
      int focusOffset = ((focus >= chain[1] ? chain[1] - 1 : focus) << 2) + 3;

      // Verlet step: points past the focus fall faster and keep more of their velocity.
      for(int p = 7; p <= lastSeg; p += 4) {
         if (p > focusOffset) {
            chain[p + 1] += 26212;
         } else {
            chain[p + 1] += 6553;
         }

         int x = chain[p];
         int y = chain[p + 1];
         int vx = x - chain[p + 2];
         int vy = y - chain[p + 3];
         // Setting previous to x plus mulFixed(v, k) makes the next step's velocity v minus that
         // amount, with k = 16384 past the focus and 600 before it.
         chain[p] += vx;
         chain[p + 1] += vy;
         if (p > focusOffset) {
            chain[p + 2] = x + CanvasUtil.mulFixed(vx, 16384);
            chain[p + 3] = y + CanvasUtil.mulFixed(vy, 16384);
         } else {
            chain[p + 2] = x + CanvasUtil.mulFixed(vx, 600);
            chain[p + 3] = y + CanvasUtil.mulFixed(vy, 600);
         }
      }

      // Pull neighbouring points back towards the rest length stored in chain[2].
      for(int iteration = 0; iteration < 10; ++iteration) {
         // Each pass copies positions into chainScratch and adjusts pairs in order, so later pairs
         // see earlier shifts; it then copies the result back.
         for(int p = 3; p <= last; p += 4) {
            this.chainScratch[p] = chain[p];
            this.chainScratch[p + 1] = chain[p + 1];
         }

         for(int p = 3; p <= last - 4; p += 4) {
            int next = p + 4;
            int dx = this.chainScratch[next] - this.chainScratch[p];
            int dy = this.chainScratch[next + 1] - this.chainScratch[p + 1];
            int lengthSq = CanvasUtil.mulFixed(dx, dx) + CanvasUtil.mulFixed(dy, dy);
            // Only stretched segments, where the stretch factor is positive, are corrected;
            // shorter and zero-length ones are left alone. Each end moves by half of the scaled
            // difference.
            if (lengthSq != 0) {
               int stretch = CanvasUtil.divFixed(lengthSq - chain[2], lengthSq);
               if (stretch > 0) {
                  int shiftX = CanvasUtil.mulFixed(dx >> 1, stretch);
                  int shiftY = CanvasUtil.mulFixed(dy >> 1, stretch);
                  // The near end moves only if it is not point 0 and lies before the focus. Points
                  // at or past the focus move only as the far end of a pair.
                  if (p != 3 && p < focusOffset) {
                     this.chainScratch[p] += shiftX;
                     this.chainScratch[p + 1] += shiftY;
                  }

                  // The far end always moves unless it is the pinned last point.
                  if (!pinned || next != last) {
                     this.chainScratch[next] -= shiftX;
                     this.chainScratch[next + 1] -= shiftY;
                  }
               }
            }
         }

         for(int p = 3; p <= last; p += 4) {
            chain[p] = this.chainScratch[p];
            chain[p + 1] = this.chainScratch[p + 1];
         }
      }

   }

   /**
    * Tests pixel (x, y) against layer 1: codes 2 to 33 block, and anything outside the map blocks
    * too. Example: (37, 20) checks column 2, row 1.
    */
   protected final boolean isBlocked(int x, int y) {
      int col = x >> 4;
      int row = y >> 4;
      boolean blocked;
      if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
         byte cell = this.mapLayers[1][row][col];
         blocked = cell >= 2 && cell <= 33;
      } else {
         blocked = true;
      }

      return blocked;
   }

   /**
    * Walks the layer-1 cells crossed by the segment from (fromX, fromY) to (toX, toY), in pixels.
    * It returns true at the first cell coded 2 to 33 and stores that cell and the entry point in
    * the hit fields. Cells outside the map count as open. It returns false once the walk reaches
    * the end column or end row on the axis it is stepping. Distances along the ray are fractions
    * scaled by 2^20.
    */
   public final boolean raycastTile(int fromX, int fromY, int toX, int toY, int extra0, int extra1, int extra2) {
      byte[][] cells = this.mapLayers[1];
      int col = fromX >> 4;
      int row = fromY >> 4;
      int endCol = toX >> 4;
      int endRow = toY >> 4;
      int stepX = fromX < toX ? 1 : (fromX > toX ? -1 : 0);
      int stepY = fromY < toY ? 1 : (fromY > toY ? -1 : 0);
      int cellX = fromX >> 4 << 4;
      // tDx is the share of the ray travelled when the first column border is reached, and incX
      // the share for each further 16 pixels. Example: from x 8 to x 72, tDx = (8 << 20) / 64 and
      // incX = (16 << 20) / 64, a quarter of the ray per column.
      int tDx = ((fromX < toX ? cellX + 16 - fromX : fromX - cellX) << 20) / Math.abs(toX - fromX);
      int cellY = fromY >> 4 << 4;
      int tDy = ((fromY < toY ? cellY + 16 - fromY : fromY - cellY) << 20) / Math.abs(toY - fromY);
      int incX = 16777216 / Math.abs(toX - fromX);
      int incY = 16777216 / Math.abs(toY - fromY);
      // lastAxis records which border was crossed into the current cell: 0 for a column, 1 for a
      // row. It starts at 1, so a hit in the first cell is measured on the y axis.
      int lastAxis = 1;

      while(true) {
         int tile = 0;
         if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
            tile = cells[row][col] & 255;
         }

         if (tile >= 2 && tile <= 33) {
            this.hitCellX = col;
            this.hitCellY = row;
            int frac;
            if (lastAxis == 0) {
               frac = ((((toX < fromX ? col + 1 : col) << 4) - fromX) << 20) / (toX - fromX);
            } else {
               frac = ((((toY < fromY ? row + 1 : row) << 4) - fromY) << 20) / (toY - fromY);
            }

            // frac is the share of the ray at the entered edge. From x 8 to x 72 entering column 2
            // moving right, the edge is x 32, frac = (24<<20)/64 and hitX = 24 + 8 = 32. hitY
            // receives the y of the same point.
            this.hitX = ((toX - fromX) * frac >> 20) + fromX;
            this.hitY = (frac * (toY - fromY) >> 20) + fromY;
            return true;
         }

         // Steps across whichever border comes first; a tie goes to the column.
         if (tDx <= tDy) {
            if (col == endCol) {
               break;
            }

            col += stepX;
            tDx += incX;
            lastAxis = 0;
         } else {
            if (row == endRow) {
               break;
            }

            row += stepY;
            tDy += incY;
            lastAxis = 1;
         }
      }

      return false;
   }

   /**
    * Starts sliding in a popup of the given kind, but only when the popup is idle, and copies
    * popupLabels[kind] into statusBuf. Calls while a popup is showing are ignored. It needs
    * loadHud first for popupSprite.
    */
   protected final void showPopup(byte kind) {
      if (this.popupState == 0) {
         this.popupSprite.playLoopNamed("pop");
         this.popupState = 1;
         this.popupKind = kind;
         this.statusBuf.setLength(0);
         this.statusBuf.append(this.popupLabels[this.popupKind]);
      }

   }

   /**
    * Clears the layer-1 code at cell (x, y), so the cell no longer blocks isBlocked or
    * raycastTile. If the cell lies inside the buffered window, that one cell is redrawn in
    * mapBuffer.
    */
   protected final void redrawTile(byte layer, int x, int y, byte fill) {
      this.mapLayers[1][y][x] = 0;
      int col = x - (this.cameraX >> 4);
      int row = y - (this.cameraY >> 4);
      if (col >= 0 && row >= 0 && col < this.tilesWide && row < this.tilesHigh) {
         int py = row << 4;
         int px = (col << 4) + this.bufOffX;
         // A window position maps into the ring by adding the buffer origin. One subtraction of
         // the buffer size is enough to wrap it, since the offset plus the origin stays under
         // twice the size.
         int bx = px >= this.bufWidth ? px - this.bufWidth : px;
         int by = this.bufOffY + py;
         this.drawLayerSpan(bx, by >= this.bufHeight ? by - this.bufHeight : by, 0, 0, x, y, 1);
      }
   }

   /**
    * Moves the camera horizontally by delta pixels in steps of at most 16, so each step crosses at
    * most one column border and only one new column strip needs drawing. The camera is clamped to
    * 0..maxCameraX. Layer-3 cells five columns beyond the window's edge are also handed to
    * drawTileRange as they come near.
    */
   protected final void scrollX(int delta) {
      while(delta != 0) {
         int step;
         if (delta > 0) {
            step = Math.min(16, delta);
         } else {
            step = Math.max(-16, delta);
         }

         delta -= step;
         int oldCol = this.cameraX >> 4;
         this.cameraX = (short)(step + this.cameraX);
         if (this.cameraX < 0) {
            this.cameraX = 0;
         }

         if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
         }

         this.renderX = this.cameraX;
         int colDelta = (this.cameraX >> 4) - oldCol;
         if (colDelta != 0) {
            // The ring origin moves one tile per crossed column. With at most one column per step,
            // wrapping to bufWidth - 16 or to 0 is enough.
            this.bufOffX += colDelta << 4;
            if (this.bufOffX < 0) {
               this.bufOffX = (short)(this.bufWidth - 16);
            } else if (this.bufOffX >= this.bufWidth) {
               this.bufOffX = 0;
            }

            if (colDelta > 0) {
               // Moving right exposes the column at cameraX + bufWidth - 16, drawn in the ring
               // slot just before the origin. Example: bufWidth 256 and a new bufOffX of 16 put it
               // at 16 + 240 = 256, wrapped to 0.
               int col = this.cameraX + this.bufWidth - 16 >> 4;
               int dstX = this.bufOffX + this.bufWidth - 16;
               if (dstX >= this.bufWidth) {
                  dstX -= this.bufWidth;
               }

               this.drawRowStrip(dstX, col);
               int edge = (this.cameraX >> 4) + this.tilesWide + 5;
               if (edge < this.mapCols) {
                  int row = this.cameraY >> 4;
                  this.drawTileRange(edge, row - 5, edge, row + this.tilesHigh + 5);
               }
            } else {
               // Moving left exposes the first column, drawn at the new origin.
               int col = this.cameraX >> 4;
               this.drawRowStrip(this.bufOffX, col);
               int left = (this.cameraX >> 4) - 5;
               if (left >= 0) {
                  int row = this.cameraY >> 4;
                  this.drawTileRange(left, row - 5, left, row + this.tilesHigh + 5);
               }
            }
         }
      }

   }

   /**
    * Unlinks node from the active list and pushes it onto the free list. prev must be the node
    * just before it in the active list, or -1 when node is the head.
    */
   protected final void releaseObject(int node, int prev) {
      // Entry 15 of each slot links it into either the active list or the free list.
      if (prev >= 0) {
         this.objectPool[prev][15] = this.objectPool[node][15];
      } else {
         this.activeHead = this.objectPool[node][15];
      }

      this.objectPool[node][15] = this.freeSlot;
      this.freeSlot = node;
   }

   /**
    * Paints the dialog screen: a black background, the speaker animation centred horizontally
    * through the clip offset, and the current text centred in the sheet's "text" rect, with
    * textPos passed to drawLines. The font follows dialogMode. Line spacing and the clip offset
    * are reset before the soft-key labels, which are skipped while the scene is suspended.
    */
   protected final void drawDialog(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      CanvasUtil.setClipOffset(240 - this.dialog.frames.computeBounds(0, 0, null)[2] >> 1, 0);
      this.dialog.draw(graphics, 0, 0);
      short[] bounds = this.dialogSheet.findOpRect(0, 0, "text", null);
      int textX = bounds[0] + (bounds[2] >> 1);
      int textY = bounds[1] + (bounds[3] >> 1);
      if (this.dialogMode == 1) {
         CanvasUtil.font.drawLines(graphics, this.dialogText, textX, textY, this.textPos, 3);
      } else if (this.dialogMode == 2) {
         this.fontLarge.drawLines(graphics, this.dialogText, textX, textY, this.textPos, 3);
      } else {
         this.fontSmall.drawLines(graphics, this.dialogText, textX, textY, this.textPos, 3);
      }

      CanvasUtil.font.setLineSpacing(0);
      CanvasUtil.setClipOffset(0, 0);
      if (!super.suspended) {
         this.drawSideLabels(graphics, 14, 8);
      }

   }

   /**
    * Draws layer 2 straight to graphics each frame over the buffered window, and is skipped when
    * the map has fewer than three layers. The first tile starts at minus the sub-tile scroll,
    * matching drawBuffer, and the column and row ranges are clipped to the map. Tile codes are
    * decoded as in drawLayerSpan.
    */
   protected final void drawTiles(Graphics graphics) {
      if (this.mapLayers.length >= 3) {
         int subX = this.cameraX & 15;
         int subY = this.cameraY & 15;
         int col0 = this.cameraX >> 4;
         int row0 = this.cameraY >> 4;
         int colEnd = this.tilesWide + col0;
         int rowEnd = this.tilesHigh + row0;
         int colMax = colEnd >= this.mapCols ? this.mapCols : colEnd;
         int rowMax = rowEnd >= this.mapRows ? this.mapRows : rowEnd;
         int tilesPerRow = this.tileImages[2].getWidth() >> 4;
         int destY = -subY;

         for(int row = row0; row < rowMax; ++row) {
            int destX = -subX;

            for(int col = col0; col < colMax; ++col) {
               int tile = (this.mapLayers[2][row][col] & 255) - 1;
               if (tile >= 1) {
                  int sx = tile % tilesPerRow << 4;
                  int sy = tile / tilesPerRow << 4;
                  CanvasUtil.drawImageRegion(graphics, this.tileImages[2], sx, sy, 16, 16, destX, destY);
               }

               destX += 16;
            }

            destY += 16;
         }
      }

   }

   /**
    * Vertical twin of scrollX: moves by at most 16 pixels per step, clamps to 0..maxCameraY,
    * shifts bufOffY one tile per crossed row and draws the newly exposed map row. A row past the
    * map's last row is not drawn.
    */
   protected final void scrollY(int delta) {
      while(delta != 0) {
         int step;
         if (delta > 0) {
            step = Math.min(16, delta);
         } else {
            step = Math.max(-16, delta);
         }

         delta -= step;
         int oldRow = this.cameraY >> 4;
         this.cameraY = (short)(step + this.cameraY);
         if (this.cameraY < 0) {
            this.cameraY = 0;
         }

         if (this.cameraY > this.maxCameraY) {
            this.cameraY = this.maxCameraY;
         }

         this.renderY = this.cameraY;
         int rowDelta = (this.cameraY >> 4) - oldRow;
         if (rowDelta != 0) {
            this.bufOffY += rowDelta << 4;
            if (this.bufOffY < 0) {
               this.bufOffY = (short)(this.bufHeight - 16);
            } else if (this.bufOffY >= this.bufHeight) {
               this.bufOffY = 0;
            }

            if (rowDelta > 0) {
               int row = this.cameraY + this.bufHeight - 16 >> 4;
               if (row < this.mapRows) {
                  int dstY = this.bufOffY + this.bufHeight - 16;
                  if (dstY >= this.bufHeight) {
                     dstY -= this.bufHeight;
                  }

                  this.drawColStrip(dstY, row);
                  int edge = (this.cameraY >> 4) + this.tilesHigh + 5;
                  if (edge < this.mapRows) {
                     int col = this.cameraX >> 4;
                     this.drawTileRange(col - 5, edge, col + this.tilesHigh + 5, edge);
                  }
               }
            } else {
               int row = this.cameraY >> 4;
               if (row >= 0) {
                  this.drawColStrip(this.bufOffY, row);
                  int edge = (this.cameraY >> 4) - 5;
                  if (edge >= 0) {
                     int col = this.cameraX >> 4;
                     this.drawTileRange(col - 5, edge, col + this.tilesHigh + 5, edge);
                  }
               }
            }
         }
      }

   }

   /**
    * Blits the ring buffer so that its origin lands at the screen's top-left, shifted up and left
    * by the sub-tile scroll. It uses up to four pieces: origin to buffer corner, the wrapped
    * columns to its right, the wrapped rows below, and the wrapped corner. Example: width 256 and
    * bufOffX 64 give a 192-pixel piece at x -subX, then 64 pixels from buffer x 0 at x 192 - subX.
    */
   protected final void drawBuffer(Graphics graphics) {
      int subX = this.cameraX & 15;
      int subY = this.cameraY & 15;
      int rightW = this.mapBuffer.getWidth() - this.bufOffX;
      int bottomH = this.mapBuffer.getHeight() - this.bufOffY;
      CanvasUtil.drawImageRegion(graphics, this.mapBuffer, this.bufOffX, this.bufOffY, rightW, bottomH, -subX, -subY);
      int restW = this.mapBuffer.getWidth() - rightW;
      if (restW > 0) {
         CanvasUtil.drawImageRegion(graphics, this.mapBuffer, 0, this.bufOffY, restW, bottomH, -subX + rightW, -subY);
      }

      int restH = this.mapBuffer.getHeight() - bottomH;
      if (restH > 0) {
         CanvasUtil.drawImageRegion(graphics, this.mapBuffer, this.bufOffX, 0, rightW, restH, -subX, -subY + bottomH);
      }

      if (restH > 0 && restW > 0) {
         CanvasUtil.drawImageRegion(graphics, this.mapBuffer, 0, 0, restW, restH, -subX + rightW, -subY + bottomH);
      }

   }

   /**
    * Draws the sliding popup and any HUD parts flagged in pendingDraw. The popup is clipped to the
    * play area, which ends at bottomBarY, and its top sits popupAnim pixels above that line, so it
    * rises out from behind the bottom bar.
    */
   protected final void drawPopup(Graphics graphics) {
      if (this.popupAnim > 0) {
         graphics.setClip(0, this.renderYOffset, this.viewWidth, this.viewHeight);
         int x = 240 - this.popupW;
         int y = this.bottomBarY + (this.popupH - this.popupAnim);
         this.popupSprite.draw(graphics, x, y);
         int textX = x + this.popupRect[0];
         int centerX = (this.popupRect[2] >> 1) + textX;
         int centerY = this.popupRect[1] + y;
         CanvasUtil.font.drawWrapped(graphics, this.statusBuf, centerX, (this.popupRect[3] >> 1) + centerY, this.popupRect[2], -1);
         graphics.setClip(0, 0, 240, 320);
      }

      if (pendingDraw != 0) {
         // The HUD frame is centred on the 240-pixel screen through the clip offset (240 - frame
         // width) / 2.
         CanvasUtil.setClipOffset(240 - this.osdSheet.computeBounds(0, 0, null)[2] >> 1, 0);
         int x;
         int y;
         short[] rect;
         int w;
         // Each bit of pendingDraw marks one HUD element to repaint.
         if ((pendingDraw & 1) != 0) {
            // Bit 1 repaints both bars whole, then sets pendingDraw to -1 so every part below is
            // drawn on top.
            this.osdSheet.paintFrame(graphics, 0, 0, 0, 0);
            this.osdSheet.paintFrame(graphics, 1, 0, 0, this.bottomBarY);
            pendingDraw = -1;
         }

         if ((pendingDraw & 2) != 0) {
            rect = this.osdSheet.getOpRect(0, 0, 1, null);
            this.osdSheet.paintClipped(graphics, 0, 0, 0, 0, rect);
            // A negative lives count leaves the box empty.
            if (this.lives >= 0) {
               this.scratchText.setLength(0);
               this.scratchText.append(this.lives);
               x = rect[0] + (rect[2] - CanvasUtil.font.measureWidth(this.scratchText) >> 1);
               y = rect[1] + (rect[3] - CanvasUtil.font.getLineHeight() >> 1);
               CanvasUtil.font.drawText(graphics, this.scratchText, x, y, 0);
            }
         }

         if ((pendingDraw & 8) != 0) {
            rect = this.osdSheet.getOpRect(0, 0, 2, null);
            this.osdSheet.paintClipped(graphics, 0, 0, 0, 0, rect);
            this.scratchText.setLength(0);
            this.scratchText.append(this.levelIndex);
            x = rect[0] + (rect[2] - CanvasUtil.font.measureWidth(this.scratchText) >> 1);
            y = rect[1] + (rect[3] - CanvasUtil.font.getLineHeight() >> 1);
            CanvasUtil.font.drawText(graphics, this.scratchText, x, y, 0);
         }

         if ((pendingDraw & 128) != 0) {
            rect = this.osdSheet.getOpRect(0, 0, 4, null);
            this.osdSheet.paintClipped(graphics, 0, 0, 0, 0, rect);
            this.scratchText.setLength(0);
            this.scratchText.append(this.lives);
            short left = rect[0];
            short top = rect[1];
            // Blacks out the empty right part of the gauge. Example: width 40 with gauge 3 of 4
            // gives 40 - 30 = 10 black pixels.
            if (this.gaugeValue < fullGauge) {
               w = rect[2] - rect[2] * this.gaugeValue / fullGauge;
               graphics.setColor(0);
               graphics.fillRect(left + rect[2] - w + CanvasUtil.offsetX, top, w, rect[3]);
            }
         }

         if ((pendingDraw & 32) != 0) {
            rect = this.osdSheet.getOpRect(1, 0, 2, null);
            rect[1] += this.bottomBarY;
            this.osdSheet.paintClipped(graphics, 1, 0, 0, this.bottomBarY, rect);
            this.scratchText.setLength(0);
            this.scratchText.append(this.ropeCount);
            x = rect[0] + (rect[2] >> 1);
            y = rect[1] + (rect[3] - CanvasUtil.font.getLineHeight() >> 1);
            CanvasUtil.font.drawText(graphics, this.scratchText, x, y, 1);
         }

         if ((pendingDraw & 4) != 0) {
            rect = this.osdSheet.getOpRect(1, 0, 1, null);
            rect[1] += this.bottomBarY;
            this.osdSheet.paintClipped(graphics, 1, 0, 0, this.bottomBarY, rect);
            this.scratchText.setLength(0);
            this.scratchText.append(coins);
            x = rect[0] + (rect[2] >> 1);
            y = rect[1] + (rect[3] - CanvasUtil.font.getLineHeight() >> 1);
            graphics.drawImage(CanvasUtil.coinIcon, rect[0] - CanvasUtil.coinIcon.getWidth(), y + 2, 0);
            CanvasUtil.font.drawText(graphics, this.scratchText, x, y, 1);
         }

         if ((pendingDraw & 64) != 0) {
            rect = this.osdSheet.getOpRect(0, 0, 3, null);
            this.osdSheet.paintClipped(graphics, 0, 0, 0, 0, rect);
            this.scratchText.setLength(0);
            this.scratchText.append(this.itemsShown);
            x = rect[0] + (rect[2] >> 1);
            y = rect[1] + (rect[3] >> 1);
            CanvasUtil.font.drawText(graphics, this.scratchText, x, y, 3);
         }

         pendingDraw = 0;
         CanvasUtil.setClipOffset(0, 0);
         if (!super.suspended) {
            this.drawSideLabels(graphics, -1, 8);
         }
      }

   }

   /**
    * Draws the pause menu box for the current mode: a title row, then 4 main rows, 9 help rows or
    * 2 options rows, centred on the screen. The box is 216 pixels wide starting at x 12, and each
    * row is line height + 4 tall. While the box would be taller than 320 pixels the row count
    * drops, but not below 4. Example: a line height of 14 gives 18-pixel rows, a 90-pixel main box
    * and a top at 160 - 45 = 115.
    */
   protected final void drawMenu(Graphics graphics) {
      int rows = 4;
      if (this.inSubMenu) {
         rows = 9;
      }

      if (this.inOptions) {
         rows = 2;
      }

      int width = Math.max(126, 216);
      if (width < 100) {
         width = 100;
      }

      int rowH = CanvasUtil.font.getLineHeight() + 2 + 2;
      int left = (240 - width) / 2;
      int boxH = (rows + 1) * rowH;

      while(boxH > 320 && rows > 4) {
         --rows;
         boxH = (rows + 1) * rowH;
      }

      int top = 160 - (boxH >> 1);
      graphics.setColor(4210752);
      graphics.drawRect(left - 1, top - 1, width + 1, (rows + 1) * rowH + 1);
      graphics.setColor(0);
      graphics.fillRect(left, top, width, rowH);
      graphics.setColor(4210752);
      graphics.drawLine(left, top + rowH, left + width, top + rowH);
      graphics.setColor(0);
      graphics.fillRect(left, top + rowH + 1, width, rowH * rows - 1);
      int textY = top + 4;
      this.scratchText.setLength(0);
      if (this.inSubMenu) {
         this.scratchText.append(this.labels[7]);
      } else if (this.inOptions) {
         this.scratchText.append(this.labels[13]);
      } else {
         this.scratchText.append(this.labels[6]);
      }

      CanvasUtil.font.drawText(graphics, this.scratchText, 120, textY, 1);
      int rowY = textY + (rowH - 2);
      if (this.inSubMenu) {
         graphics.setColor(4210752);
         graphics.fillRect(left, rowY - 1, width, rowH * rows - 1);
         graphics.setColor(0);
         graphics.fillRect(left, rowY + 5, width, rowH * rows - 1 - 12);
         graphics.setColor(16777215);
         // Scroll arrows: one at the top once the text is scrolled, and one at the bottom while
         // lines remain below, matching the limits in handleInput.
         if (this.scrollPos != 0) {
            graphics.drawLine(width / 2 + left, rowY, width / 2 + left + 3, rowY + 3);
            graphics.drawLine(width / 2 + left, rowY, width / 2 + left - 3, rowY + 3);
         }

         if (this.scrollPos < this.helpRows - 9) {
            graphics.drawLine(width / 2 + left, rowH * rows + rowY - 4, width / 2 + left + 3, rowH * rows + rowY - 4 - 3);
            graphics.drawLine(width / 2 + left, rowH * rows + rowY - 4, width / 2 + left - 3, rowH * rows + rowY - 4 - 3);
         }

         this.scratchText.setLength(0);
         this.scratchText.append(CanvasUtil.helpText);
         graphics.setClip(left, rowY + 4, width, (rows - 1) * rowH);
         CanvasUtil.font.setLineSpacing(2);
         rowY += 6;
         // drawWrapped's return value becomes helpRows, which handleInput uses to bound scrolling.
         this.helpRows = CanvasUtil.font.drawWrapped(graphics, this.scratchText, (width >> 1) + left, rowY + CanvasUtil.offsetY - this.scrollPos * (CanvasUtil.font.getLineHeight() + 2), width - 2, 1);
         CanvasUtil.font.setLineSpacing(0);
         graphics.setClip(0, 0, 240, 320);
         this.drawSideLabels(graphics, -1, 9);
      } else if (this.inOptions) {
         for(int row = 0; row < rows; ++row) {
            if (this.optionsSel == row) {
               graphics.setColor(16711680);
               graphics.fillRect(left + 2, rowY, width - 4, rowH - 4);
            }

            int textRow = rowY + 2;
            this.scratchText.setLength(0);
            if (row == 0) {
               this.scratchText.append(this.labels[12]);
            } else {
               this.scratchText.append(this.labels[11]);
            }

            CanvasUtil.font.drawText(graphics, this.scratchText, 120, textRow - 1, 1);
            rowY = textRow + (rowH - 2);
         }

         this.drawSideLabels(graphics, 10, -1);
      } else {
         for(int row = 0; row < rows; ++row) {
            // The selected row gets a highlight bar. Row 1 shows the sound state, choosing
            // labels[4] or labels[5] from isSoundOn.
            if (this.menuSel == row) {
               graphics.setColor(16711680);
               graphics.fillRect(left + 2, rowY, width - 4, rowH - 4);
            }

            int textRow = rowY + 2;
            if (row == 1) {
               this.scratchText.setLength(0);
               this.scratchText.append(this.labels[1]).append(": ");
               if (!CanvasUtil.isSoundOn()) {
                  this.scratchText.append(this.labels[5]);
               } else {
                  this.scratchText.append(this.labels[4]);
               }
            } else {
               this.scratchText.setLength(0);
               this.scratchText.append(this.labels[row]);
            }

            CanvasUtil.font.drawText(graphics, this.scratchText, 120, textRow - 1, 1);
            rowY = textRow + (rowH - 2);
         }

         this.drawSideLabels(graphics, 10, -1);
      }

   }

   /**
    * Runs one dialog tick and reveals one more character. On key mask 2097153 it either shows the
    * whole line at once or, if the line is already whole, moves to the next pair. When no pair is
    * left, dialogDone is set, and the following tick switches gamePhase to 6.
    */
   protected final void updateDialog() {
      if (this.textPos < this.dialogText.length()) {
         ++this.textPos;
      }

      if (this.dialogDone) {
         this.gamePhase = 6;
      } else if (CanvasUtil.isKeyPressed(2097153)) {
         if (this.textPos >= this.dialogText.length()) {
            if (!this.nextDialogLine()) {
               this.dialogDone = true;
            }
         } else {
            this.textPos = (short)this.dialogText.length();
         }
      }

      this.dialog.advance();
   }

   /**
    * Drops the dialog's text, sheet, animator and fonts and asks for garbage collection. After
    * this, updateDialog and drawDialog need a new showDialog.
    */
   protected final void releaseAssets() {
      this.textLines = null;
      this.dialogText = null;
      this.dialogSheet = null;
      this.dialog = null;
      this.fontLarge = null;
      this.fontSmall = null;
      CanvasUtil.collectGarbage();
   }

   /**
    * Sets starting values and allocates the fixed buffers. These are two 51-int chain arrays sized
    * for initChain's twelve points, the 70 by 14 rowData table, the four header bytes that
    * loadMapFile fills, and the popup text buffers used by showPopup and loadHud.
    */
   GameScene() {
      this.tileData = new short[8][2];
      this.sceneTime = 0;
      this.playerX = 0;
      this.playerY = 0;
      this.cameraLagX = 0;
      this.cameraLagY = 0;
      this.moveDelay = 0;
      this.hitCount = 0;
      this.direction = 0;
      this.lastDirection = 0;
      this.nextDirection = 0;
      this.lives = 3;
      this.gaugeValue = (short)fullGauge;
      this.shotCount = 8;
      this.jumpState = 0;
      this.fireDelay = 9;
      this.fireRate = 47;
      this.moveSpeed = 20;
      this.rowTotal = 70;
      this.rowData = new short[this.rowTotal][14];
      this.renderYOffset = 0;
      this.spawnState = 0;
      this.chainScratch = new int[51];
      this.chainPoints = new int[51];
      this.header = new byte[4];
      this.statusBuf = new StringBuffer();
      this.popupRect = new short[]{0, 0, 0, 0};
   }
}
