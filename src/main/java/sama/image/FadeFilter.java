package sama.image;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.image.RGBImageFilter;

/**
 * A FadeFilter is an RGBImageFilter that fades an image towards a
 * background color by a given fraction, e.g. for the image of a disabled
 * button.
 *
 * @see DarkenFilter
 */
public class FadeFilter extends RGBImageFilter{

	protected double percent;
	protected Color background = SystemColor.control;

	/**
	 *@param	percent	the fraction (0 to 1) of the way to fade the colors towards the background
	 */
	public FadeFilter(double percent){

		canFilterIndexColorModel=true;
		try{
			setPercent(percent);
		}catch(IllegalArgumentException exc){
			setPercent(0.5);
		}
	}
	public void setPercent(double percent) throws IllegalArgumentException{
		DarkenFilter.checkValidPercent(percent);
		this.percent=percent;
	}

	public int filterRGB(int x,int y,int rgb){

		int alpha = (rgb >>> 24);
		int red   = (rgb >> 16) & 0xff;
		int green = (rgb >> 8) & 0xff;
		int blue  = rgb & 0xff;

		red   = (int) Math.round(red   + (background.getRed()   - red)   * percent);
		green = (int) Math.round(green + (background.getGreen() - green) * percent);
		blue  = (int) Math.round(blue  + (background.getBlue()  - blue)  * percent);

		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}
}
