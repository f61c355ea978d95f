import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileRenderer extends GameScene {
   public static Image gameOverImage;

   TileRenderer(int index) {
   }

   public static void place(int tile, int col, int row) {
   }

   protected void update() {
   }

   protected void tick() {
   }

   public void render(Graphics graphics) {
   }

   public void release() {
   }
}
