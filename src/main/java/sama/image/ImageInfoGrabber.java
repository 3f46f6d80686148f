package sama.image;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * A ImageInfoGrabber is a convenience class
 * for extracting the various pieces of data that describe an ImageProducer
 * object, without actually displaying the image.
*/
public class ImageInfoGrabber implements ImageConsumer{

	private ImageProducer ip;
	private Dimension imageSize;
	private ColorModel model;
	private Hashtable properties;
	private int hints;

	public ImageInfoGrabber(ImageProducer ip){

		this.ip=ip;
		// Fields fill only as the producer calls back. A producer that delivers later may leave
		// them null, or hints 0, when a getter is called.
		ip.startProduction(this);
	}
	/** Get an attribute of an ImageProducer*/
	public static ColorModel getColorModel(ImageProducer ip){ return (new ImageInfoGrabber(ip)).getColorModel();}
	/** Get an attribute of an ImageProducer*/
	public static Dimension getDimensions(ImageProducer ip){ return (new ImageInfoGrabber(ip)).getDimensions();}
	/** Get an attribute of an ImageProducer*/
	public static Hashtable getProperties(ImageProducer ip){ return (new ImageInfoGrabber(ip)).getProperties();}
	/** Get an attribute of an ImageProducer*/
	public static int getHints(ImageProducer ip){ return (new ImageInfoGrabber(ip)).getHints();}

	/**
	 * Every getter closes first, so the grabber detaches after the first query and keeps whatever
	 * had arrived by then.
	 */
	public  ColorModel getColorModel(){close(); return model;}
	public Dimension getDimensions(){close(); return imageSize;}
	public Hashtable getProperties(){close(); return properties;}
	public int getHints(){close(); return hints;}
	public void close(){  if(ip!=null) ip.removeConsumer(this); ip=null;}

	/**
	 * After close, ip is null and late callbacks leave the fields unchanged.
	 */
	public void setColorModel(ColorModel model){ if(ip==null) return; this.model=model;}
	public void setProperties(Hashtable props){if(ip==null) return; properties=props;}
	public void setDimensions(int width, int height){ if(ip==null) return; imageSize= new Dimension(width, height);}
    public void setHints(int hints){if(ip==null) return; this.hints=hints;}
	/**
	 * Only header data is wanted, so the grabber detaches at completion or at the first pixels.
	 */
	public void imageComplete(int status){ImageProducer p=ip; if(p!=null) p.removeConsumer(this);}
	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) { ImageProducer p=ip; if(p!=null) p.removeConsumer(this);  }
	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) { ImageProducer p=ip; if(p!=null) p.removeConsumer(this);}

	/**
	 * Detaches from a producer still holding this grabber if no getter was ever called.
	 */
	protected void finalize() throws Throwable{ close(); super.finalize();}
}
