/*
 * Darkens an image by scaling each pixel's red, green and blue channels by one minus a fraction,
 * keeping alpha unchanged. RGBImageFilter calls filterRGB for each pixel, or for each color map
 * entry since canFilterIndexColorModel is set.
 */
package sama.image;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.RGBImageFilter;

/**
 * A DarkenFilter is an RGBImageFilter that can
 * darken an image by a given percentage.
 */
public class DarkenFilter extends RGBImageFilter{

	/**
	 * Fraction in [0, 1] removed from each channel: 0 leaves colors unchanged, 1 turns them black.
	 */
	protected double percent;

	public DarkenFilter(){this(0.5);}

	/**
	 *@param	percent	the perecentage to darken the image by
	 */
	public DarkenFilter(double percent){

		canFilterIndexColorModel=true;
		try{
			setPercent(percent);
		}catch(IllegalArgumentException exc){
			// An out-of-range argument falls back to 0.5 instead of failing construction.
			try{setPercent(0.5);}catch(IllegalArgumentException e){}
		}
	}
	public static void checkValidPercent(double percent) throws IllegalArgumentException{
		if(percent > 1 || percent < 0) throw new IllegalArgumentException(percent+" is not a valid percentage value. It should be <= 1 && >= 0");
	}
	public void setPercent(double percent) throws IllegalArgumentException{
			checkValidPercent(percent);
			this.percent=percent;
	}
	public double getPercent(){return percent;}
	public int filterRGB(int x,int y,int rgb){

		DirectColorModel cm=(DirectColorModel) ColorModel.getRGBdefault();

		int alpha = cm.getAlpha(rgb);
		int red   = cm.getRed(rgb);
		int green = cm.getGreen(rgb);
		int blue  = cm.getBlue(rgb);

		// For example, red 200 with percent 0.25 gives (int)(200 * 0.75) = 150; the cast truncates
		// fractions.
		red  =Math.max((int) (red  *(1-percent)),0);
		green=Math.max((int) (green*(1-percent)),0);
		blue =Math.max((int) (blue *(1-percent)),0);

		//Pack the image again
		alpha = alpha << 24;
		red   = red  << 16;
		green = green << 8;
		return alpha | red | green | blue;
    }
}
