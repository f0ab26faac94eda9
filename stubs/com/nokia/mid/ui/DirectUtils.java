// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member that
// TiledBackground calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
   /**
    * Returns a new wrapper on each call that draws through Graphics.drawRegion, not the device's
    * own implementation.
    */
   public static DirectGraphics getDirectGraphics(Graphics graphics) {
      return new DirectGraphics(graphics);
   }
}
