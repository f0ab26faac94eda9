/*
 * Tests TiledBackground by painting into off-screen images and reading their pixels back. The
 * tileset's cell colours and corner marks show which cell was drawn and which flip was used. A
 * single unscrolled paint of the whole map is the reference for the scrolled views. startDevice
 * brings up a headless MicroEmulator before any test runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public final class TiledBackgroundTest {
   private static final int WHITE = 0xFFFFFF;
   private static final int MARK = 0x000000;
   private static final int[] CELLS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

   @BeforeClass
   public static void startDevice() {
      org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
   }

   // Four 8x8 cells, two a row, each with a 2x2 mark at its top-left corner; the image is 4 pixels
   // wider than two cells, and that partial column (magenta) must get no tile number.
   private static Image tileset() {
      // Tile numbers go row by row over the whole 8x8 cells: 1 and 2 on the top row, 3 and 4
      // below. The 4-pixel column at x 16 fits no cell.
      Image image = Image.createImage(20, 16);
      Graphics graphics = image.getGraphics();
      graphics.setColor(0xFF00FF);
      graphics.fillRect(16, 0, 4, 16);
      for(int i = 0; i < 4; ++i) {
         graphics.setColor(CELLS[i]);
         graphics.fillRect(i % 2 * 8, i / 2 * 8, 8, 8);
         graphics.setColor(MARK);
         graphics.fillRect(i % 2 * 8, i / 2 * 8, 2, 2);
      }
      return image;
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte, so the result can be compared with the 24-bit colour
      // constants.
      return rgb[0] & 0xFFFFFF;
   }

   private static int[] pixels(Image image) {
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return rgb;
   }

   private static Image paint(TiledBackground background, int width, int height) {
      Image screen = Image.createImage(width, height);
      background.paint(screen.getGraphics());
      return screen;
   }

   // A 12x8 map of 8x8 tiles with every tile number and flip. It has no empty tile: those draw
   // nothing, so a scrolled buffer would keep old pixels there.
   private static TiledBackground fill(TiledBackground background) {
      background.setMap(12, 8, tileset(), 8, 8);
      for(int row = 0; row < 8; ++row) {
         for(int column = 0; column < 12; ++column) {
            // For example, column 2 and row 1 give tile 1 + (14 + 3) % 4 = 2 and flip (2 + 1) % 4
            // = 3.
            background.setTile(column, row, 1 + (column * 7 + row * 3) % 4 | (column + row) % 4 << 12);
         }
      }
      return background;
   }

   // The whole 96x64 map, painted unscrolled in one piece.
   private static Image world() {
      return paint(fill(TiledBackground.create(96, 64)), 96, 64);
   }

   // The 40x24 view of the world at this scroll.
   private static int[] view(Image world, int x, int y) {
      int[] rgb = new int[40 * 24];
      world.getRGB(rgb, 0, 40, x, y, 40, 24);
      return rgb;
   }

   @Test
   public void paintsEachTileAtItsMapPosition() {
      TiledBackground background = TiledBackground.create(24, 16);
      background.setMap(3, 2, tileset(), 8, 8);
      background.setTile(0, 0, 1);
      background.setTile(1, 0, 2);
      background.setTile(2, 0, 3);
      background.setTile(0, 1, 4);
      background.setTile(2, 1, 2);
      Image screen = paint(background, 24, 16);
      assertEquals(CELLS[0], pixel(screen, 4, 4));
      assertEquals(CELLS[1], pixel(screen, 12, 4));
      // Tile 3 is the first cell of the tileset's second row, not the partial column.
      assertEquals(CELLS[2], pixel(screen, 20, 4));
      assertEquals(CELLS[3], pixel(screen, 4, 12));
      // Tile (1,1) was never set, so nothing is drawn there and the new mutable image keeps its
      // initial white.
      assertEquals(WHITE, pixel(screen, 12, 12));
      assertEquals(CELLS[1], pixel(screen, 20, 12));
      // (16,8) is the top-left pixel of the tile at column 2, row 1. That tile is unflipped tile
      // 2, so the pixel holds its mark.
      assertEquals(MARK, pixel(screen, 16, 8));
      // A tile set after a paint shows on the next one.
      background.setTile(1, 1, 1);
      assertEquals(CELLS[0], pixel(paint(background, 24, 16), 12, 12));
   }

   @Test
   public void flipBitsMirrorTheTile() {
      TiledBackground background = TiledBackground.create(32, 8);
      background.setMap(4, 1, tileset(), 8, 8);
      for(int flip = 0; flip < 4; ++flip) {
         background.setTile(flip, 0, 4 | flip << 12);
      }
      Image screen = paint(background, 32, 8);
      // Expected position of the 2x2 mark for each flip value. Flip 0 leaves it at the top-left.
      // Flip 1 moves it to the bottom-left, flip 2 to the top-right, and flip 3 to the
      // bottom-right.
      int[][] marks = {{0, 0}, {0, 7}, {7, 0}, {7, 7}};
      for(int flip = 0; flip < 4; ++flip) {
         for(int corner = 0; corner < 4; ++corner) {
            int expected = corner == flip ? MARK : CELLS[3];
            assertEquals("flip " + flip + " corner " + corner, expected, pixel(screen, flip * 8 + marks[corner][0], marks[corner][1]));
         }
      }
   }

   @Test
   public void scrollingShowsTheMapAtTheScroll() {
      Image world = world();
      TiledBackground background = fill(TiledBackground.create(40, 24));
      // The first paint happens before any scroll. The steps then move forward and back, by less
      // than a tile and by more than one.
      paint(background, 40, 24);
      int[][] steps = {{5, 3}, {13, 11}, {27, 14}, {6, 2}, {1, 0}, {0, 7}, {50, 37}};
      for(int i = 0; i < steps.length; ++i) {
         background.setScroll(steps[i][0], steps[i][1]);
         // The reference region is read at getScrollX and getScrollY, so the check follows
         // whatever scroll setScroll keeps.
         int[] expected = view(world, background.getScrollX(), background.getScrollY());
         assertArrayEquals("scroll " + steps[i][0] + "," + steps[i][1], expected, pixels(paint(background, 40, 24)));
      }
   }

   @Test
   public void clearMapKeepsOldPixelsUntilANewMap() {
      TiledBackground background = fill(TiledBackground.create(40, 24));
      int[] before = pixels(paint(background, 40, 24));
      background.clearMap();
      background.setScroll(8, 0);
      int[] after = pixels(paint(background, 40, 24));
      // The buffer is not redrawn, so the view is the old one turned by 8 columns.
      for(int y = 0; y < 24; ++y) {
         for(int x = 0; x < 40; ++x) {
            // The view wraps around. For example, x 0 shows what x 8 showed before, and x 32 shows
            // what x 0 showed, because (32 + 8) % 40 = 0.
            assertEquals(before[y * 40 + (x + 8) % 40], after[y * 40 + x]);
         }
      }
      // The scroll stays at 8,0, so the refilled map must match the world seen from x 8.
      fill(background);
      assertArrayEquals(view(world(), 8, 0), pixels(paint(background, 40, 24)));
   }
}
