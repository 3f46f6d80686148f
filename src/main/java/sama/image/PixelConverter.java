package sama.image;

import java.awt.Rectangle;

/** indicates that an object has functionality to convert raw pixels to an
 *  buffer as byte values
 */
interface PixelConverter {
  /**  must deliver byte pixels for the specified area of this frame
   *
   *  @param bytPixel    buffer receiving the byte pixels
   *  @param frameNo     this frame
   *  @param targetArea  area of the buffer to fill
   *  @param sourceArea  area of this frame that is needed
   */
  abstract public void convertPixels (byte[][] bytPixel, int frameNo
                                     ,Rectangle targetArea, Rectangle sourceArea
                                     );
}
