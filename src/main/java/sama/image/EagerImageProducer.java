package sama.image;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import sama.util.Debug;

/**	<p>
	An EagerImageProducer produces the rectangular selection of the image
	of a LazyImageProducer, as a subimage of the size of the selection.</p>
	<p>
	N.B. An EagerImageProducer takes care of cropping the image
	to the selection, and delivers pixels in the coordinates of the selection.
	*/
public class EagerImageProducer extends SimpleImageProducer implements ImageConsumer{

	private LazyImageProducer ip;
	private ColorModel model;	
	private Rectangle selection;
	private ImageConsumer requestingConsumer;
	private Object lock=new Object();

	/**
	 * Registers with ip at once; finalize is what unregisters it.
	 */
	public EagerImageProducer(LazyImageProducer ip, Rectangle selection){

		super(selection.getSize());
		this.selection=selection;
		this.ip=ip;
		ip.addConsumer(this);
	}
	protected void finalize(){

		if(ip!=null) ip.removeConsumer(this);
		ip=null;
		super.finalize();
	}
	/** Requests the whole selection again from the source producer.
	*/
	public void requestTopDownLeftRightResend(ImageConsumer ic){

		synchronized(lock){
			requestingConsumer=ic;
		ip.requestPixels(this, selection);
		requestingConsumer=null;
		}
	}
	protected ColorModel getColorModel(){return model;}

	/**
	 * requestingConsumer is set only while requestPixels runs, and lock serialises these requests.
	 * Pixels or completion that ip sends outside a request are dropped.
	 */
	protected void deliverPixels(ImageConsumer ic, Rectangle area){

		synchronized(lock){
			requestingConsumer=ic;
		area=area.intersection(imageArea); // limited by the selection
		area.translate(selection.x, selection.y); // uses the coordinate system of the source producer
		ip.requestPixels(this, area);
		requestingConsumer=null;
		}
	}
	public void setColorModel(ColorModel model){ this.model=model;}
	public void setProperties(Hashtable props){super.setProperties(props);}
	/**
	 * Size and hints from ip are ignored; this producer's size is the selection's.
	 */
	public void setDimensions(int width, int height){ }
	public void setHints(int hints){ }
	public void imageComplete(int status){if(requestingConsumer!=null) requestingConsumer.imageComplete(status);}
	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize){

		Debug.println("Requestor : "+requestingConsumer);
		if(requestingConsumer!=null){
			Rectangle area=new Rectangle(x,y,w,h);
			Debug.println("Received :"+area);
			area=area.intersection(selection);
			Debug.println("Cropped :"+area);
			// Skips the cropped-off columns and rows; e.g. received at (5,10), cropped to start at
			// (8,12) with scansize 100 adds 3+2*100=203.
			off+=(area.x-x)+(area.y-y)*scansize;
			w=area.width;
			h=area.height;
			// Moves the origin from ip's coordinates to the selection's.
			x=area.x-selection.x;
			y=area.y-selection.y;
			Debug.println("Send :"+new Rectangle(x,y,w,h));
			requestingConsumer.setPixels(x,y,w,h,model,	pixels,	off,scansize);
		}
	}
	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize){

		Debug.println("Requestor : "+requestingConsumer);
		if(requestingConsumer!=null){
			Rectangle area=new Rectangle(x,y,w,h);
			Debug.println("Received :"+area);
			area=area.intersection(selection);
			Debug.println("Cropped :"+area);
			off+=(area.x-x)+(area.y-y)*scansize;
			w=area.width;
			h=area.height;
			x=area.x-selection.x;
			y=area.y-selection.y;
			Debug.println("Send :"+new Rectangle(x,y,w,h));
			requestingConsumer.setPixels(x,y,w,h,model,	pixels,	off,scansize);
		}
	}
}
