/*
 * Builds a four-colour tileset at run time and fills a 40x40 TiledBackground with tile numbers and
 * flip bits. startApp makes the View current. The View's constructor must call setMap before any
 * setTile. Each key press moves the scroll by 6 pixels, clamps it to the map and asks for a
 * repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Shows a 40x40 map of 16x16 tiles; the arrow keys scroll it.
public final class ExampleMIDlet extends MIDlet {
   protected void startApp() {
      Display.getDisplay(this).setCurrent(new View());
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   private static final class View extends Canvas {
      /**
       * Map extent in pixels: 40 tiles of 16 pixels, so 640.
       */
      private static final int SIZE = 40 * 16;
      private final TiledBackground background = TiledBackground.create(this.getWidth(), this.getHeight());

      View() {
         Image tileset = Image.createImage(64, 16);
         Graphics graphics = tileset.getGraphics();
         int[] colours = {0x2E8B57, 0x4682B4, 0xD2B48C, 0x8B4513};
         for(int i = 0; i < 4; ++i) {
            graphics.setColor(colours[i]);
            graphics.fillRect(i * 16, 0, 16, 16);
         }

         graphics.setColor(0xFFFFFF);
         // A white 6x6 mark at the top-left of the fourth cell (x 48 to 53), so the flips of tile
         // 4 can be told apart on screen.
         graphics.fillRect(48, 0, 6, 6);
         this.background.setMap(40, 40, tileset, 16, 16);
         for(int row = 0; row < 40; ++row) {
            for(int column = 0; column < 40; ++column) {
               // Tile numbers run 1 to 4 and the flip field, shifted to bit 12, runs 0 to 3; for
               // example, column 3 and row 2 give 1 + 5 % 4 = 2 and flip (1 + 2) % 4 = 3, so the
               // value is 0x3002.
               this.background.setTile(column, row, 1 + (column + row) % 4 | (column / 2 + row) % 4 << 12);
            }
         }
      }

      protected void paint(Graphics graphics) {
         this.background.paint(graphics);
      }

      protected void keyPressed(int keyCode) {
         int action = this.getGameAction(keyCode);
         int x = this.background.getScrollX() + (action == RIGHT ? 6 : action == LEFT ? -6 : 0);
         int y = this.background.getScrollY() + (action == DOWN ? 6 : action == UP ? -6 : 0);
         // Keeps the scroll in 0 to SIZE minus the screen size; with a 240-pixel-wide screen, x
         // stays in 0 to 400, and a screen wider than 640 pins the scroll to 0.
         this.background.setScroll(Math.max(0, Math.min(x, SIZE - this.getWidth())), Math.max(0, Math.min(y, SIZE - this.getHeight())));
         this.repaint();
      }
   }
}
