/*
 * Copies one cell of a tileset through MIDP 2.0 Graphics.drawRegion, untransformed and top-left
 * anchored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil {
   // Copies the width x height region at x,y of the image to destX,destY, top-left anchored.
   public static void drawRegion(Image image, int x, int y, int width, int height, Graphics graphics, int destX, int destY) {
      graphics.drawRegion(image, x, y, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
   }
}
