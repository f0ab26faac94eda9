// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: it draws flipped images
// through MIDP 2.0's Graphics.drawRegion, with only the members that TiledBackground uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Nokia UI API declares DirectGraphics as an interface that the device implements; here it is
 * a final class wrapping a MIDP Graphics.
 */
public final class DirectGraphics {
   public static final int FLIP_HORIZONTAL = 0x2000;
   public static final int FLIP_VERTICAL = 0x4000;
   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * Only the two flip bits of manipulation are read. Rotation values that the Nokia API also
    * accepts here, such as ROTATE_90, are ignored. Horizontal and vertical together are drawn as a
    * 180-degree turn, which gives the same pixels as flipping both ways.
    */
   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
      boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
      int transform = Sprite.TRANS_NONE;
      if(horizontal && vertical) {
         transform = Sprite.TRANS_ROT180;
      } else if(horizontal) {
         transform = Sprite.TRANS_MIRROR;
      } else if(vertical) {
         transform = Sprite.TRANS_MIRROR_ROT180;
      }

      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }
}
