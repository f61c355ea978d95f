/*
 * Runs one level. update loads the story, if the level has one, then the map, the HUD and the hero
 * sheet, counts the level's collectibles and puts the player on the start cell. tick then sends
 * each update to exactly one branch: the pause menu, the game-over wait, the story dialog, the
 * level-cleared countdown or play. In play, movePlayer (or swing while attached) moves the player
 * in 16.16 fixed point and touchObjects acts on the rowData entries that place filled. place
 * writes through the static current, so update must set current before any layer-3 cell is placed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level scene. It plays the story scene that comes before its level in levelNames, then the
 * level itself: walking, falling and the grapple rope on GameScene's toolkit, with the layer-3
 * objects that place hands in.
 */
final class TileRenderer extends GameScene {
   public static Image gameOverImage;
   /**
    * The scene that place keeps layer-3 objects for.
    */
   private static TileRenderer current;
   /**
    * Set when a completed level starts the next one, so that coins count on instead of starting
    * from 0.
    */
   private static boolean chained;
   /**
    * Sheet sequences for layer-3 codes 1 collectible, 2 hazard, 3 hint spot and 4 exit.
    */
   private static final String[] objectNames = new String[]{"coin", "spike", "hint", "exit"};
   private int index;
   /**
    * Counted once in update from layer-3 cells with code 1, and packed into levelStats by
    * completeLevel.
    */
   private int itemCount;
   /**
    * Also copied into itemsShown on each pickup.
    */
   private int itemsTaken;
   /**
    * posX and posY hold the position in 16.16 fixed point, and their integer parts are kept equal
    * to playerX and playerY. Sub-pixel speeds such as gravity therefore build up across updates.
    */
   private int posX;
   private int posY;
   /**
    * Velocities in 16.16 per update; 131072 is 2 px per update.
    */
   private int velX;
   private int velY;
   /**
    * Counts down once per touchObjects call after a hit. While it is above 0, hazards do nothing.
    */
   private int hurtTimer;
   /**
    * Counts updates after game over (more than 75 ends the game) or after a clear (more than 50
    * moves on).
    */
   private int endTimer;
   /**
    * Either 1 or -1; it sets which way the rope ray leans.
    */
   private byte facing = 1;
   private boolean attached;
   /**
    * Filled by sampleChain. [0] and [1] are the rope point at ropePos, and swing subtracts [2] and
    * [3] from them to get the release velocity.
    */
   private int[] sample = new int[4];

   /**
    * index is the level's slot in levelIds and levelStats.
    */
   TileRenderer(int index) {
      this.index = index;
      // Track 0 is set before the scene starts.
      super.musicTrack = 0;
   }

   /**
    * Keeps one rowData entry per layer-3 cell: [0] code, [1] column, [2] row. A cell that is
    * already kept, or one that comes when every entry is taken, is left out.
    */
   public static void place(int tile, int col, int row) {
      // free ends as the first entry with code 0, or -1 when every entry is in use.
      int free = -1;

      // The whole table is scanned before writing, so a duplicate cell found after a free slot
      // still stops the write.
      for(int i = 0; i < current.rowTotal; ++i) {
         short[] entry = current.rowData[i];
         if (entry[0] == 0) {
            if (free < 0) {
               free = i;
            }
         } else if (entry[1] == col && entry[2] == row) {
            return;
         }
      }

      if (free >= 0) {
         // Example: place(2, 7, 19) on an empty table stores {2, 7, 19} in entry 0. A second call
         // with col 7 and row 19 returns at the duplicate check.
         current.rowData[free][0] = (short)tile;
         current.rowData[free][1] = (short)col;
         current.rowData[free][2] = (short)row;
      }

   }

   /**
    * showDialog runs its own five loading steps first; the four steps after it are this scene's.
    * Header bytes 0 and 1 of the map are the start cell, where the player stands.
    */
   protected void update() {
      // Coins start from 0 unless a cleared level started this one. The flag is cleared straight
      // away so the next scene to load starts fresh.
      if (!chained) {
         coins = 0;
      }

      chained = false;
      // Must come before loadMapFile, which is expected to reach place through current for each
      // layer-3 cell.
      current = this;

      try {
         // Bit 15 marks the level as reached as soon as it loads, even if it is never finished.
         levelStats[this.index] |= 0x8000;
         this.labels = CanvasUtil.splitText("m.cxt", 5);
         this.popupLabels = CanvasUtil.splitText("m.cxt", 6);
         // The story's entry sits one slot before the level's own map name in levelNames. A name
         // starting with bc plays dialog number N from its digits; any other name goes straight to
         // play (phase 6).
         String story = levelNames[levelIds[this.index] - 1];
         if (story.startsWith("bc")) {
            this.showDialog(Integer.parseInt(story.substring(2)));
         } else {
            this.gamePhase = 6;
         }

         // Sets the progress bar to this scene's four steps, one for each tickFrame call below.
         CanvasUtil.loadTotal = 4;
         CanvasUtil.loadDone = 0;
         Scene.tickFrame();
         this.loadMapFile(levelNames[levelIds[this.index]] + ".map", false);
         Scene.tickFrame();
         this.loadHud();
         this.playerSheet = this.particleSheet = SpriteSheet.load("hero.csa3");
         this.playerSprite = new Animator(this.playerSheet);
         this.playerSprite.playLoopNamed("stand");
         // 40 slots of 16 ints, reset before play.
         this.objectPool = new int[40][16];
         this.resetObjectPool();

         // Only code 1 (collectible) counts toward itemCount.
         for(int row = 0; row < this.mapRows; ++row) {
            for(int col = 0; col < this.mapCols; ++col) {
               if (this.tileValue((byte)3, col, row) == 1) {
                  ++this.itemCount;
               }
            }
         }

         // Start position in pixels on 16-px cells: x is the start column's middle, and y is the
         // top edge of the cell below the start cell, where the feet rest. Example: header {2, 19}
         // gives x = 40 and y = 320.
         this.spawnX = (short)((this.header[0] << 4) + 8);
         this.spawnY = (short)(this.header[1] + 1 << 4);
         this.toStart();
         this.levelIndex = (byte)(this.index + 1);
         this.rebuildView();
         Scene.tickFrame();
      } catch (Exception e) {
      }

   }

   /**
    * While the pause menu is up only handleInput runs. The right soft key opens it, in the story
    * as in play; game over waits for a key or 75 updates, then the score entry.
    */
   protected void tick() {
      if (super.suspended) {
         this.handleInput();
      } else if (this.gameOver) {
         // endGame runs on the 76th update or earlier on that key.
         if (++this.endTimer > 75 || CanvasUtil.isKeyPressed(2097153)) {
            endGame();
         }
      } else if (CanvasUtil.isKeyPressed(4194304)) {
         this.suspend();
      } else if (this.gamePhase == 5) {
         this.updateDialog();
         // The story has just ended, so pendingDraw is set to 1 for the switch to play.
         if (this.gamePhase == 6) {
            pendingDraw = 1;
         }
      } else if (this.levelCleared && ++this.endTimer > 50) {
         // The next level is started with chained set, so its update keeps the coins. After the
         // last level the game ends instead.
         if (this.index + 1 < levelIds.length) {
            chained = true;
            CanvasUtil.startLevel(this.index + 1);
         } else {
            endGame();
         }
      } else {
         ++this.sceneTime;
         // Once cleared, the player stops moving and touching objects, but the animation, popup
         // and camera keep running during the 50-update wait.
         if (!this.levelCleared) {
            this.movePlayer();
            this.touchObjects();
         }

         this.playerSprite.advance();
         this.rebuildObjectList();
         this.updatePopup();
         // The camera aims to keep the player's middle at x 120 and the body's middle (12 px above
         // the feet) at half the view height. scrollX and scrollY are given the remaining
         // distance.
         this.scrollX(this.playerX - 120 - this.cameraX);
         this.scrollY(this.playerY - 12 - (this.viewHeight >> 1) - this.cameraY);
      }

   }

   /**
    * The map is drawn below the top bar through the clip offset; the rope and colour particles add
    * renderYOffset themselves.
    */
   public void render(Graphics graphics) {
      if (this.gameOver) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         if (gameOverImage != null) {
            graphics.drawImage(gameOverImage, 120, 160, 3);
         }
      } else if (this.gamePhase == 5) {
         this.drawDialog(graphics);
      } else {
         // The map is clipped to the view area, with renderYOffset leaving room for the top bar.
         graphics.setClip(0, this.renderYOffset, this.viewWidth, this.viewHeight);
         CanvasUtil.setClipOffset(0, this.renderYOffset);
         this.drawBuffer(graphics);

         // Entries with code 0 (collected or free) and codes above 4 are skipped.
         for(int i = 0; i < this.rowTotal; ++i) {
            short[] entry = this.rowData[i];
            if (entry[0] > 0 && entry[0] <= objectNames.length) {
               int seq = this.playerSheet.findFrame(objectNames[entry[0] - 1]);
               // The sequence advances one frame every 8 updates and wraps at its frame count.
               int frame = (this.sceneTime >> 3) % this.playerSheet.getFrameOpCount(seq);
               this.playerSheet.paintFrame(graphics, seq, frame, (entry[1] << 4) - this.cameraX, (entry[2] << 4) - this.cameraY);
            }
         }

         this.playerSprite.draw(graphics, this.playerX - this.cameraX, this.playerY - this.cameraY);
         // Layers drawn after the player can cover it.
         this.drawTiles(graphics);
         this.drawObjects(graphics, 1);
         // The offset is reset before the rope, whose points already include renderYOffset.
         CanvasUtil.setClipOffset(0, 0);
         if (this.attached) {
            graphics.setColor(13421772);
            this.drawPolyline(graphics, this.chainPoints);
         }

         // The clip is widened to the full screen so the popup can overlap the bars.
         graphics.setClip(0, 0, 240, 320);
         this.drawPopup(graphics);
      }

      if (super.suspended) {
         this.drawMenu(graphics);
      }

   }

   /**
    * Drops the scene's assets and buffers. The static gameOverImage is kept.
    */
   public void release() {
      this.releaseAssets();
      this.osdSheet = null;
      this.popupSprite = null;
      this.playerSheet = this.particleSheet = null;
      this.playerSprite = null;
      this.mapLayers = null;
      this.tileImages = null;
      this.mapBuffer = null;
      this.bufGraphics = null;
   }

   /**
    * Puts the player back on the start cell with no velocity, off the rope. Used at load and after
    * a lost life.
    */
   private void toStart() {
      this.playerX = this.spawnX;
      this.playerY = this.spawnY;
      this.posX = this.playerX << 16;
      this.posY = this.playerY << 16;
      this.velX = this.velY = 0;
      this.attached = false;
   }

   /**
    * playerX is the middle of the player and playerY the pixel row below its feet; the body is 10
    * px wide and 24 px tall, and a grounded player stands on a blocked cell at playerY.
    */
   private void movePlayer() {
      // While attached, swing handles all movement, and gravity and walking are skipped.
      if (this.attached) {
         this.swing();
         return;
      }

      int walk = 0;
      // If both keys are down, the later check (16) wins.
      if (CanvasUtil.isKeyDown(8)) {
         walk = -131072;
         this.facing = -1;
      }

      if (CanvasUtil.isKeyDown(16)) {
         walk = 131072;
         this.facing = 1;
      }

      // Standing on a blocked pixel: walking sets velX directly, with no acceleration, and any
      // fall stops. In the air, velX keeps its last value and velY grows by about 0.4 px per
      // update up to maxSpeed.
      if (this.isBlocked(this.playerX, this.playerY)) {
         this.velX = walk;
         this.velY = 0;
         this.playerSprite.playLoopNamed(walk != 0 ? "walk" : "stand");
      } else {
         this.velY = Math.min(this.velY + 26212, maxSpeed);
      }

      // Horizontal and vertical moves are done separately, so a wall stops only velX and a floor
      // or ceiling stops only velY.
      this.moveBy(this.velX, 0);
      this.moveBy(0, this.velY);
      // Fire is read after the move, so the rope starts from this update's position.
      if (CanvasUtil.isKeyPressed(1)) {
         this.shootRope();
      }

   }

   /**
    * Moves one pixel at a time and stops at the first blocked one, dropping that velocity.
    */
   private void moveBy(int dx, int dy) {
      // toX and toY are the pixel targets. The loops below walk playerX and playerY toward them so
      // that no blocked pixel is skipped, even at high speed.
      this.posX += dx;
      this.posY += dy;
      int toX = this.posX >> 16;
      int toY = this.posY >> 16;

      while(this.playerX != toX) {
         int step = toX > this.playerX ? 1 : -1;
         // The leading edge is 5 px from the middle, tested just above the feet and 22 px up. A
         // hit snaps posX back to the whole pixel reached.
         int edge = this.playerX + step * 5;
         if (this.isBlocked(edge, this.playerY - 1) || this.isBlocked(edge, this.playerY - 22)) {
            this.posX = this.playerX << 16;
            this.velX = 0;
            break;
         }

         this.playerX = (short)(this.playerX + step);
      }

      while(this.playerY != toY) {
         // Going down tests the pixel under the feet. Going up tests 25 px above the feet, just
         // over the 24-px body.
         if (this.isBlocked(this.playerX, toY > this.playerY ? this.playerY : this.playerY - 25)) {
            this.posY = this.playerY << 16;
            this.velY = 0;
            break;
         }

         this.playerY = (short)(this.playerY + (toY > this.playerY ? 1 : -1));
      }

   }

   /**
    * The ray goes up and ahead from the hand. The chain is laid from the anchor through the hand
    * and on, 10 px a point (the rest length), so the hand sits at its distance along it and the
    * rope starts taut.
    */
   private void shootRope() {
      // Every shot counts toward the packed stats, even one that misses.
      this.ropeCount = (short)(this.ropeCount + 1);
      pendingDraw = (short)(pendingDraw | 32);
      int handY = this.playerY - 24;
      // The ray runs 56 px forward (by facing) and 88 px up from the hand, 24 px above the feet.
      if (this.raycastTile(this.playerX, handY, this.playerX + this.facing * 56, handY - 88, 0, 0, 0)) {
         int dx = this.playerX - this.hitX;
         int dy = handY - this.hitY;
         int length = (int)Math.sqrt((double)(dx * dx + dy * dy));
         // A hit closer than 10 px is treated as a miss, which also keeps the division below from
         // being by 0.
         if (length >= 10) {
            // The chain is 120 px long, from the anchor along the anchor-to-hand direction.
            initChain(this.chainPoints, this.hitX, this.hitY, this.hitX + dx * 120 / length, this.hitY + dy * 120 / length);
            // Rope position in 16.16 chain points, so length 50 gives 5 << 16. It is capped just
            // under 11 points.
            this.ropePos = Math.min((length << 16) / 10, 720895);
            this.attached = true;
            this.playerSprite.playLoopNamed("hang");
            return;
         }
      }

      // A miss, or an anchor too close, shows popup 4.
      this.showPopup((byte)4);
   }

   /**
    * Left and right push the swing, up and down climb. Fire lets go with the swing's speed, and a
    * swing that takes the feet 4 px into solid ground lands there.
    */
   private void swing() {
      if (CanvasUtil.isKeyDown(8)) {
         // Each key adds 0.25 px per update, in 16.16, at the hand's place on the chain.
         applyDelta(this.chainPoints, -16384, 0, this.ropePos);
      }

      if (CanvasUtil.isKeyDown(16)) {
         applyDelta(this.chainPoints, 16384, 0, this.ropePos);
      }

      if (CanvasUtil.isKeyDown(2)) {
         // Climbing moves the hand 1/8 point per update, kept between 2 points and just under 11
         // points.
         this.ropePos = Math.max(this.ropePos - 8192, 131072);
      }

      if (CanvasUtil.isKeyDown(4)) {
         this.ropePos = Math.min(this.ropePos + 8192, 720895);
      }

      // Relaxing before sampling makes the player follow this update's chain shape.
      this.relaxChain(this.chainPoints, 0, false);
      sampleChain(this.chainPoints, this.ropePos, this.sample);
      this.playerX = (short)this.sample[0];
      // The sample is the hand, so the feet are 24 px below it.
      this.playerY = (short)(this.sample[1] + 24);
      this.posX = this.playerX << 16;
      this.posY = this.playerY << 16;
      boolean landed = this.isBlocked(this.playerX, this.playerY - 4);
      if (landed || CanvasUtil.isKeyPressed(1)) {
         this.attached = false;
         // The 16.16 velocity is the sampled point's movement, the difference between sample[0..1]
         // and sample[2..3].
         this.velX = this.sample[0] - this.sample[2] << 16;
         this.velY = this.sample[1] - this.sample[3] << 16;

         // Only on landing: lifts the feet pixel by pixel out of the ground and stops all motion.
         while(landed && this.isBlocked(this.playerX, this.playerY - 1)) {
            this.playerY = (short)(this.playerY - 1);
            this.posY = this.playerY << 16;
            this.velX = this.velY = 0;
         }

         this.playerSprite.playLoopNamed("stand");
      }

   }

   /**
    * An object acts when the player's middle is within 12 px of its cell's middle across and 18 px
    * down.
    */
   private void touchObjects() {
      // The timer counts down even while the player touches nothing.
      if (this.hurtTimer > 0) {
         --this.hurtTimer;
      }

      for(int i = 0; i < this.rowTotal; ++i) {
         short[] entry = this.rowData[i];
         int x = (entry[1] << 4) + 8;
         int y = (entry[2] << 4) + 8;
         // Example: a coin at column 8, row 19 has its middle at (136, 312). It is taken while the
         // player's x is 125 to 147 and the feet are between 307 and 341.
         if (entry[0] != 0 && Math.abs(x - this.playerX) < 12 && Math.abs(y - (this.playerY - 12)) < 18) {
            if (entry[0] == 1) {
               coins += 50;
               this.itemsShown = (short)++this.itemsTaken;
               pendingDraw = (short)(pendingDraw | 4 | 64);
               // Clearing the map cell and the entry means the coin is neither drawn nor taken
               // again.
               this.setTileValue((byte)3, entry[1], entry[2], (byte)0);
               entry[0] = 0;
               this.spawnObjects(x, y, 11, 0, 0);
               this.showPopup((byte)1);
            } else if (entry[0] == 2 && this.hurtTimer == 0) {
               this.hurtTimer = 30;
               // Each hit lowers the gauge by 1. When it reaches 0, a life is lost instead of
               // showing popup 2.
               this.gaugeValue = (short)(this.gaugeValue - 1);
               pendingDraw = (short)(pendingDraw | 128);
               this.spawnObjects(x, y, 1, 0, 0);
               if (this.gaugeValue > 0) {
                  this.showPopup((byte)2);
               } else {
                  this.loseLife();
               }
            } else if (entry[0] == 3) {
               // A hint only reports its cell middle on each touch and stays in the table.
               this.setTouchPos((short)x, (short)y);
            } else if (entry[0] == 4) {
               this.completeLevel();
               // Returns at once, so no more objects are handled in the update that clears the
               // level.
               return;
            }
         }
      }

   }

   private void loseLife() {
      this.lives = (short)(this.lives - 1);
      // Each life starts with a full gauge. On the last life the game-over wait starts; otherwise
      // the player goes back to the start cell.
      this.gaugeValue = (short)fullGauge;
      pendingDraw = (short)(pendingDraw | 2 | 128);
      if (this.lives <= 0) {
         this.gameOver = true;
         this.endTimer = 0;
      } else {
         this.showPopup((byte)3);
         this.toStart();
      }

   }

   /**
    * Packs the run's stats the way the level select reads them: ropes in the top 8 bits, items
    * taken in bits 16 to 23 of the level's items in bits 0 to 14, and bit 15 for reached.
    */
   private void completeLevel() {
      // Example: 4 ropes, 4 items taken, 4 items in the level gives 0x04048004. Counts above 255
      // keep only their low 8 bits.
      levelStats[this.index] = (this.ropeCount & 255) << 24 | (this.itemsTaken & 255) << 16 | 0x8000 | this.itemCount & 0x7fff;
      if (this.index + 1 < levelStats.length) {
         // Bit 15 of the next level is set so the level select lets it be chosen.
         levelStats[this.index + 1] |= 0x8000;
      }

      // Records are saved before the cleared wait starts.
      CanvasUtil.saveRecords();
      this.levelCleared = true;
      this.endTimer = 0;
      this.showPopup((byte)5);
   }
}
