/*
 * Keeps a scrolling tile map rendered into an off-screen image the size of the view, used as a
 * wrap-around buffer so that scrolling redraws only the newly exposed strips. Callers set the map
 * with setMap, place tiles with setTile and move the view with setScroll. paint then brings the
 * buffer up to date through updateScroll, repaintRegion, renderRegion and drawTileRegion, and
 * copies it to the screen in drawBuffer. drawnX and drawnY record the scroll position the buffer
 * content matches, and setTile sets dirty so the next paint redraws the whole buffer. Tiles are
 * 16-bit values with flip bits above a 12-bit, one-based tile number.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
   private final boolean buffered;
   private final int bufferWidth;
   private final int bufferHeight;
   private int scrollX;
   private int scrollY;
   private Image bufferImage;
   private Graphics bufferGraphics;
   /**
    * Scroll position the buffer content currently matches; updateScroll compares it with scrollX
    * and scrollY to find the strips to redraw.
    */
   private int drawnX;
   private int drawnY;
   /**
    * Set by setTile; the next updateScroll then redraws the whole buffer.
    */
   private boolean dirty;
   private int mapColumns;
   private int mapRows;
   /**
    * Row-major map of mapColumns by mapRows entries; while null, renderRegion draws nothing.
    */
   private short[] tiles;
   private char[] tileChars;
   /**
    * When set, setMap keeps no tileset and drawTileRegion draws no tiles; create always passes
    * false.
    */
   private final boolean imageless;
   private Image tileset;
   /**
    * Pixel position of each tile inside the tileset, indexed by tile number minus one; char holds
    * them as unsigned 16-bit values.
    */
   private char[] tileOffsetX;
   private char[] tileOffsetY;
   private int tileWidth;
   private int tileHeight;
   private boolean[] tileFlags;
   /**
    * While set, renderRegion skips drawing, so exposed buffer areas keep their old pixels.
    */
   private boolean paused;

   /**
    * Always builds a buffered instance that uses a tileset; width and height give both the view
    * size and the wrap-around buffer size.
    */
   public static TiledBackground create(int width, int height) {
      return new TiledBackground(true, false, width, height);
   }

   private TiledBackground(boolean buffered, boolean imageless, int width, int height) {
      this.buffered = buffered;
      this.bufferWidth = width;
      this.bufferHeight = height;
      if(this.buffered && this.bufferImage == null) {
         this.bufferImage = Image.createImage(width, height);
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      this.imageless = imageless;
   }

   public void setScroll(int x, int y) {
      this.scrollX = x;
      this.scrollY = y;
   }

   public int getScrollX() {
      return this.scrollX;
   }

   public int getScrollY() {
      return this.scrollY;
   }

   public void paint(Graphics graphics) {
      if(this.buffered) {
         this.paintBuffer(graphics);
      }

   }

   private void paintBuffer(Graphics graphics) {
      this.updateScroll();
      this.drawBuffer(graphics);
   }

   // The buffer wraps around; draw it in up to four pieces so the scroll offset lines up.
   private void drawBuffer(Graphics graphics) {
      // Example: bufferWidth 176 and scrollX 200 give offsetX 24, so buffer columns 24 to 175 go
      // to screen x 0 and columns 0 to 23 follow at screen x 152.
      int offsetX = this.scrollX % this.bufferWidth;
      int offsetY = this.scrollY % this.bufferHeight;
      int splitX;
      int splitY;
      if(offsetX == 0) {
         if(offsetY == 0) {
            ImageUtil.drawRegion(this.bufferImage, 0, 0, this.bufferWidth, this.bufferHeight, graphics, 0, 0);
         } else {
            splitY = this.bufferHeight - offsetY;
            ImageUtil.drawRegion(this.bufferImage, 0, offsetY, this.bufferWidth, splitY, graphics, 0, 0);
            ImageUtil.drawRegion(this.bufferImage, 0, 0, this.bufferWidth, offsetY, graphics, 0, splitY);
         }
      } else if(offsetY == 0) {
         splitX = this.bufferWidth - offsetX;
         ImageUtil.drawRegion(this.bufferImage, offsetX, 0, splitX, this.bufferHeight, graphics, 0, 0);
         ImageUtil.drawRegion(this.bufferImage, 0, 0, offsetX, this.bufferHeight, graphics, splitX, 0);
      } else {
         splitY = this.bufferHeight - offsetY;
         splitX = this.bufferWidth - offsetX;
         ImageUtil.drawRegion(this.bufferImage, offsetX, offsetY, splitX, splitY, graphics, 0, 0);
         ImageUtil.drawRegion(this.bufferImage, 0, offsetY, offsetX, splitY, graphics, splitX, 0);
         ImageUtil.drawRegion(this.bufferImage, offsetX, 0, splitX, offsetY, graphics, 0, splitY);
         ImageUtil.drawRegion(this.bufferImage, 0, 0, offsetX, offsetY, graphics, splitX, splitY);
      }

   }

   // Redraws only the strips of the buffer that were scrolled into view.
   private void updateScroll() {
      if(this.dirty) {
         this.dirty = false;
         // Treating the last drawn position as a whole buffer away makes both strip sizes below
         // equal the buffer size, which forces a full repaint.
         this.drawnX = this.scrollX - this.bufferWidth;
         this.drawnY = this.scrollY - this.bufferHeight;
      }

      if(this.drawnX != this.scrollX || this.drawnY != this.scrollY) {
         int stripX = this.scrollX;
         // Example: bufferWidth 176, drawnX 0 and scrollX 16 give a 16-pixel strip at x 176, the
         // column newly exposed on the right; scrolling back from 16 to 0 leaves stripX at 0, the
         // left edge. Moves of a buffer width or more are capped to the buffer.
         int stripWidth = Math.min(this.bufferWidth, Math.abs(this.drawnX - this.scrollX));
         if(this.drawnX < this.scrollX) {
            stripX += this.bufferWidth - stripWidth;
         }

         this.drawnX = this.scrollX;
         int stripY = this.scrollY;
         int stripHeight = Math.min(this.bufferHeight, Math.abs(this.drawnY - this.scrollY));
         if(this.drawnY < this.scrollY) {
            stripY += this.bufferHeight - stripHeight;
         }

         this.drawnY = this.scrollY;
         // On a diagonal move the vertical strip spans the full buffer height and the horizontal
         // strip the full width, so their corner is painted twice.
         if(stripWidth == this.bufferWidth && stripHeight == this.bufferHeight) {
            this.repaintRegion(this.scrollX, this.scrollY, stripWidth, stripHeight);
         } else {
            if(stripWidth > 0) {
               this.repaintRegion(stripX, this.scrollY, stripWidth, this.bufferHeight);
            }

            if(stripHeight > 0) {
               this.repaintRegion(this.scrollX, stripY, this.bufferWidth, stripHeight);
            }
         }

      }
   }

   private void repaintRegion(int x, int y, int width, int height) {
      // The remainder places the map position inside the wrapped buffer. Width and height never
      // exceed the buffer here, so a region wraps at most once per axis and splits into up to four
      // pieces. Example: bufferWidth 176, x 170 and width 16 give a 6-pixel piece at buffer x 170
      // and a 10-pixel piece at buffer x 0.
      int bufferX = x % this.bufferWidth;
      int bufferY = y % this.bufferHeight;
      int overflowX = bufferX + width - this.bufferWidth;
      int overflowY = bufferY + height - this.bufferHeight;
      int partWidth;
      int partHeight;
      if(overflowX <= 0) {
         if(overflowY <= 0) {
            this.renderRegion(this.bufferGraphics, x, y, bufferX, bufferY, width, height);
         } else {
            partHeight = height - overflowY;
            this.renderRegion(this.bufferGraphics, x, y, bufferX, bufferY, width, partHeight);
            this.renderRegion(this.bufferGraphics, x, y + partHeight, bufferX, 0, width, overflowY);
         }
      } else {
         partWidth = width - overflowX;
         if(overflowY <= 0) {
            this.renderRegion(this.bufferGraphics, x, y, bufferX, bufferY, partWidth, height);
            this.renderRegion(this.bufferGraphics, x + partWidth, y, 0, bufferY, overflowX, height);
         } else {
            partHeight = height - overflowY;
            this.renderRegion(this.bufferGraphics, x, y, bufferX, bufferY, partWidth, partHeight);
            this.renderRegion(this.bufferGraphics, x, y + partHeight, bufferX, 0, partWidth, overflowY);
            this.renderRegion(this.bufferGraphics, x + partWidth, y + partHeight, 0, 0, overflowX, overflowY);
            this.renderRegion(this.bufferGraphics, x + partWidth, y, 0, bufferY, overflowX, partHeight);
         }
      }

   }

   private void renderRegion(Graphics graphics, int x, int y, int destX, int destY, int width, int height) {
      if(!this.paused && this.tiles != null) {
         this.drawTileRegion(graphics, x, y, destX, destY, width, height);
      }

   }

   private void drawTileRegion(Graphics graphics, int x, int y, int destX, int destY, int width, int height) {
      // The clip is saved because each tile sets its own clip below; it is restored at the end.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Tiles are walked backwards from the bottom-right tile of the region, so tileIndex starts
      // there and drawX and drawY start at that tile's top-left corner.
      int lastColumn = (x + width - 1) / this.tileWidth;
      int columnSpan = lastColumn - x / this.tileWidth;
      int lastRow = (y + height - 1) / this.tileHeight;
      int tileIndex = lastColumn + lastRow * this.mapColumns;
      int rowSpan = lastRow - y / this.tileHeight;
      int startOffsetX = x % this.tileWidth;
      int startOffsetY = y % this.tileHeight;
      int leftCut = startOffsetX;
      int topCut = startOffsetY;
      // rightCut and bottomCut are the pixels of the last tile lying beyond the region. Example:
      // tileWidth 16, x 20 and width 30 cover columns 1 to 3 (span 2), leftCut 4, rightCut -(34) %
      // 16 = -2 corrected to 14, and drawX = destX - 4 + 32.
      int rightCut = -(startOffsetX + width) % this.tileWidth;
      if(rightCut < 0) {
         rightCut += this.tileWidth;
      }

      int bottomCut = -(startOffsetY + height) % this.tileHeight;
      if(bottomCut < 0) {
         bottomCut += this.tileHeight;
      }

      int drawX = destX - startOffsetX + this.tileWidth * columnSpan;
      int drawY = destY - startOffsetY + this.tileHeight * rowSpan;
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int tilesetWidth = 0;
      int tilesetHeight = 0;
      if(!this.imageless) {
         tilesetWidth = this.tileset.getWidth();
         tilesetHeight = this.tileset.getHeight();
      }

      for(int row = rowSpan; row >= 0; --row) {
         for(int column = columnSpan; column >= 0; --column) {
            short tile = this.tiles[tileIndex--];
            // Upper bits hold the flip flags, lower 12 bits the tile number (0 = empty).
            int flip = tile >> 12;
            int tileNumber = tile & 4095;
            // Tile number 0 means an empty cell: nothing is drawn, but drawX still moves on.
            if(tileNumber > 0) {
               --tileNumber;
               int cutLeft = 0;
               int cutTop = 0;
               int cutRight = 0;
               int cutBottom = 0;
               if(column == 0) {
                  cutLeft = leftCut;
               }

               if(column == columnSpan) {
                  cutRight = rightCut;
               }

               if(row == 0) {
                  cutTop = topCut;
               }

               if(row == rowSpan) {
                  cutBottom = bottomCut;
               }

               if(!this.imageless) {
                  // The clip limits drawing to this tile's cell less the edge cuts, and the whole
                  // tileset is positioned so this tile's pixels land at drawX, drawY.
                  graphics.setClip(drawX + cutLeft, drawY + cutTop, this.tileWidth - cutLeft - cutRight, this.tileHeight - cutTop - cutBottom);
                  // A mirrored tileset moves each tile to the opposite side, so the offset becomes
                  // size - (offset + tile size).
                  directGraphics.drawImage(this.tileset, drawX - ((flip & 2) == 0?this.tileOffsetX[tileNumber]:tilesetWidth - (this.tileOffsetX[tileNumber] + this.tileWidth)), drawY - ((flip & 1) == 0?this.tileOffsetY[tileNumber]:tilesetHeight - (this.tileOffsetY[tileNumber] + this.tileHeight)), Graphics.TOP | Graphics.LEFT, SpriteFlags.MANIPULATIONS[flip]);
               }
            }

            drawX -= this.tileWidth;
         }

         // A row moves the index back columnSpan + 1 entries; adding them back and subtracting
         // mapColumns lands on the last column of the row above.
         tileIndex += 1 + columnSpan - this.mapColumns;
         drawX += this.tileWidth * (columnSpan + 1);
         drawY -= this.tileHeight;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public void setMap(int columns, int rows, Image image, int tileWidth, int tileHeight) {
      this.clearMap();
      this.mapColumns = columns;
      this.mapRows = rows;
      this.tiles = new short[columns * rows];
      this.tileChars = new char[0];
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      // Tile numbers count through the tileset row by row, left to right, then downwards. Example:
      // a 64 by 32 image of 16 by 16 tiles holds 8 tiles, and tile 6 (index 5) sits at offset 16,
      // 16.
      int tileCount = imageWidth / this.tileWidth * (imageHeight / this.tileHeight);
      int maxX = imageWidth - this.tileWidth;
      int maxY = imageHeight - this.tileHeight;
      if(!this.imageless) {
         this.tileset = image;
         this.tileOffsetX = new char[tileCount];
         this.tileOffsetY = new char[tileCount];
         int index = 0;

         for(int offsetY = 0; offsetY <= maxY; offsetY += this.tileHeight) {
            for(int offsetX = 0; offsetX <= maxX; offsetX += this.tileWidth) {
               this.tileOffsetX[index] = (char)offsetX;
               this.tileOffsetY[index] = (char)offsetY;
               ++index;
            }
         }
      }

      this.tileFlags = new boolean[0];
   }

   public void clearMap() {
      // With tiles null, renderRegion stops drawing; the buffer keeps what it already shows.
      this.tiles = null;
      if(!this.imageless) {
         this.tileset = null;
         this.tileOffsetX = null;
         this.tileOffsetY = null;
      }

      this.tileFlags = null;
   }

   public void setTile(int column, int row, int tile) {
      // The cast keeps the low 16 bits of the value, with flip bits from bit 12 up and the tile
      // number below. A change to any cell marks the whole buffer for redraw, not only that cell.
      this.tiles[row * this.mapColumns + column] = (short)tile;
      this.dirty = true;
   }
}
