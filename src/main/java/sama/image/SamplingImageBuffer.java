/*
 * Downsamples images from an ImageProducer by keeping only pixels whose source x and y are
 * multiples of sample, and offers the result to further consumers as a MultiFrameImageProducer.
 * The constructor shrinks the image size to 1 + dimension / sample and registers itself with the
 * producer. Each setPixels call from the producer fills a buffer of the matching pixel type,
 * created on first use and optionally pre-tiled with a fill pattern, then resends the changed
 * sampled area. deliverPixels and requestTopDownLeftRightResend send the whole buffer with the
 * color model last given to setColorModel.
 */
package sama.image;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/** a buffer for an ImageProducer, where every sample-th pixel of each row and
 *  column of the received image is cumulated into this component before it is
 *  delivered to further consumers.
 */
public class SamplingImageBuffer extends MultiFrameImageProducer
                                 implements ImageConsumer
{
    /**
     * Producer feeding this buffer, kept so finalize can unregister from it.
     */
    private ImageProducer ip;
    /**
     * Sampling step: only source pixels at multiples of it in both directions are stored.
     */
    private int sample;
    
    private ColorModel model;
    /**
     * At most one of bytPixels and intPixels is non-null; the pixel type of the latest buffer
     * creation decides which, and creating one drops the other.
     */
    private byte[] bytPixels;
    private int[] intPixels;
    
    /**
     * Optional background tile indexed [row][column], each cell repeated fillScale times in both
     * directions, for buffer positions no source pixel reaches.
     */
    private byte[][] fill;
    private int fillScale;
    
    public SamplingImageBuffer(ImageProducer ip, int sample){
        super(ImageInfoGrabber.getDimensions(ip));
        // E.g. width 100 with sample 3 gives 34 columns, for source columns 0, 3, ..., 99.
        imageSize.width = 1 + imageSize.width / sample;
        imageSize.height = 1 + imageSize.height / sample;
        imageArea.setSize(imageSize);
        this.sample = sample;
        this.ip = ip;
        // Registration comes after sample and the shrunk size are set, so a producer calling back
        // at once finds them ready.
        ip.addConsumer(this);
    }
    
    public SamplingImageBuffer(ImageProducer ip, int sample, byte[][] fill, int fillScale){
        this(ip, sample);
        this.fill = fill;
        this.fillScale = fillScale;
    }
    
    /** do a proper removal of all relationships to image producers and set all instance variables to
     *  null.
     */
    protected void finalize(){
        if (ip != null){
            // Unregistering keeps the producer from delivering to this consumer any more.
            ip.removeConsumer(this);
        }
        ip = null;
        bytPixels = null;
        intPixels = null;
        super.finalize();
    }
    
    private void newByteBuffer(){//init big buffer bytPixels, tiled with fill if given
        bytPixels = new byte[imageSize.width * imageSize.height];
        intPixels = null;
        if (fill == null)
            return;
        int p = 0;
        int tileHeight = fill.length;
        int tileWidth = fill[0].length;
        for (int j = 0; j < imageSize.height; j++){
            for (int i = 0; i < imageSize.width; i++){
                // E.g. fillScale 2 and a 4-row tile: buffer row 5 reads tile row (5 / 2) % 4 = 2.
                bytPixels[p] = fill[(j / fillScale) % tileHeight][(i / fillScale) % tileWidth];
                p++;
            }
        }
    }
    
    private void newIntBuffer(){//init big buffer intPixels, tiled with fill as gray if given
        intPixels = new int[imageSize.width * imageSize.height];
        bytPixels = null;
        if (fill == null)
            return;
        int p = 0;
        int tileHeight = fill.length;
        int tileWidth = fill[0].length;
        for (int j = 0; j < imageSize.height; j++){
            for (int i = 0; i < imageSize.width; i++){
                int v = fill[(j / fillScale) % tileHeight][(i / fillScale) % tileWidth] & 0xFF;
                // Each tile byte gives opaque gray, e.g. 0x40 becomes 0xFF404040 and -1 0xFFFFFFFF.
                intPixels[p] = 0xFF000000 | (v << 16) | (v << 8 | v);
                p++;
            }
        }
    }
    
    /** sends the whole buffered image to the consumer
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        // Nothing is sent before the first setPixels call or after a color model change, since
        // both buffers are null then.
        if(bytPixels != null)
            ic.setPixels(0,0,imageSize.width, imageSize.height
                ,model
                ,bytPixels, 0, imageSize.width
                );
        else if (intPixels != null){
            ic.setPixels(0,0,imageSize.width, imageSize.height
                ,model
                ,intPixels, 0, imageSize.width
                );
        }
    }
    
    protected ColorModel getColorModel() { 
        return model;
    }
    
    /** this is a callback when the color model changed
     */
    protected void updateColorModel(){
        // Both buffers are rebuilt, including the fill, at the next setPixels call.
        bytPixels = null;
        intPixels = null;
    }
    
    /** delivers the whole buffered image to the consumer
     *  @param ic: consumer of image information
     */
    protected void deliverPixels(ImageConsumer ic, Rectangle area)
    {
        // The area is ignored; the whole buffer is sent every time.
        if (bytPixels != null)
            ic.setPixels(0,0,imageSize.width, imageSize.height
                            ,model
                            ,bytPixels, 0, imageSize.width
                        );
        else if (intPixels != null){
            ic.setPixels(0,0,imageSize.width, imageSize.height
                ,model
                ,intPixels, 0, imageSize.width
            );
        }
    }

    /**
     * The model given with each setPixels call is not stored; this one is what downstream
     * consumers receive.
     */
    public void setColorModel(ColorModel model){
        this.model = model;
    }

    public void setProperties(Hashtable props){
        super.setProperties(props);
    }

    /** defining interface ImageConsumer: implements the needed functionality
     */
    public void setDimensions(int width, int height) {
        //just ignore: the size is taken from the producer at construction
    }
    public void setHints(int hints){
    }

    /**
     * Buffered pixels stay in place after the producer finishes, for later deliveries.
     */
    public void imageComplete(int status){//one image has been consumed
    }

    public synchronized void setPixels(int x, int y, int w, int h
                        ,ColorModel model, byte pixel[]
                        ,int off, int scansize) {
        if (bytPixels == null)
            newByteBuffer();
        // Distance from x to the next multiple of sample: x = 7 with sample 3 gives (3 - 1) % 3 =
        // 2, so pX starts at 9; x = 6 gives 0.
        int oX = (sample - (x % sample)) % sample;
        int oY = (sample - (y % sample)) % sample;
        int pX = x + oX;
        int pY = y + oY;
        int eX = x + w;
        int eY = y + h;
        // Changed region in sampled coordinates, handed to resend after the copy.
        Rectangle area = new Rectangle(pX / sample, pY / sample
                                      ,(eX - pX) / sample, (eY - pY) / sample
                                      );
        for (; pY < eY; pY += sample){
            for(pX = x + oX; pX < eX; pX += sample){
                try{
                    // pX and pY are both multiples of sample, so this equals (pY / sample) *
                    // imageSize.width + pX / sample: pX 9, pY 6, sample 3, width 34 gives (9 +
                    // 204) / 3 = 71 = 2 * 34 + 3.
                    bytPixels[(pX + (pY * imageSize.width)) / sample]
                        = pixel[off + (pX - x) + ((pY - y)* scansize)];
                }
                catch(ArrayIndexOutOfBoundsException e){
                    // A bad index is logged with the sizes involved and the loop goes on with the
                    // next pixel.
                    sama.util.Debug.println("ERR " + pX + ", " + pY + " bytPixels.length:" + bytPixels.length +
                        " imageSize.width:" + imageSize.width +
                        " imageSize.height:" + imageSize.height +
                        " sample:" + sample);
                    sama.util.Debug.println("ERR " + pX + ", " + pY + " pixels.length:" + pixel.length +
                        " off:" + off +
                        " scansize:" + scansize);
                    sama.util.Debug.printStackTrace(e);
                }
            }
        }
        resend(area);
    }

    public synchronized void setPixels(int x, int y, int w, int h
                        ,ColorModel model, int pixel[]
                        ,int off, int scansize) {
        if (intPixels == null)
            newIntBuffer();
        // Same sampling as the byte version; int pixels are copied as delivered, to be read with
        // the stored color model.
        int oX = (sample - (x % sample)) % sample;
        int oY = (sample - (y % sample)) % sample;
        int pX = x + oX;
        int pY = y + oY;
        int eX = x + w;
        int eY = y + h;
        Rectangle area = new Rectangle(pX / sample, pY / sample
                                      ,(eX - pX) / sample, (eY - pY) / sample
                                      );
        for (; pY < eY; pY += sample){
            for(pX = x + oX; pX < eX; pX += sample){
                try{
                    intPixels[(pX + (pY * imageSize.width)) / sample]
                        = pixel[off + (pX - x) + ((pY - y)* scansize)];
                }
                catch(ArrayIndexOutOfBoundsException e){
                    sama.util.Debug.println("ERR " + pX + ", " + pY + " intPixels.length:" + intPixels.length +
                        " imageSize.width:" + imageSize.width +
                        " imageSize.height:" + imageSize.height +
                        " sample:" + sample);
                    sama.util.Debug.println("ERR " + pX + ", " + pY + " pixels.length:" + pixel.length +
                        " off:" + off +
                        " scansize:" + scansize);
                    sama.util.Debug.printStackTrace(e);
                }
            }
        }
        resend(area);
    }
}
