/*
 * Lookup that turns a tile's two-bit flip field into a DirectGraphics manipulation; entry 0 draws
 * unflipped.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class SpriteFlags {
   // Indexed by a tile's flip bits (tile >> 12): bit 1 mirrors top-bottom, bit 2 left-right.
   public static final int[] MANIPULATIONS = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL};
}
