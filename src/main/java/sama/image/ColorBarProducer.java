package sama.image;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

/**
 * Produces the image of a color bar: one row for each of the 256 color
 * indices of a color scale, index 0 at the bottom. The bar follows the scale:
 * when its color map changes, the bar is sent again with the new colors.
 */
public class ColorBarProducer extends MultiFrameImageProducer
{
	private static final int BAR_WIDTH = 20;
	private static final int BAR_HEIGHT = 256;

	private ColorScale colorScale;
	private ColorModel model;
	private byte[] indexPixels;
	private int[] rgbPixels;

	public ColorBarProducer(ColorScale colorScale)
	{
		super(BAR_WIDTH, BAR_HEIGHT, ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
		this.colorScale = colorScale;
		updateColorModel();
		colorScale.addColoredObject(this);
	}

	/** size of the bar image */
	public static Dimension getBarSize()
	{
		return new Dimension(BAR_WIDTH, BAR_HEIGHT);
	}

	public ColorScale getColorScale() { return colorScale; }

	protected ColorModel getColorModel() { return model; }

	/**
	 * An index color model gets the indices themselves; for any other model
	 * (packed rgb pixels) the bar is a grey ramp of the same rows.
	 */
	protected void updateColorModel()
	{
		ColorModel cm = colorScale.getColorModel();
		if (cm instanceof java.awt.image.IndexColorModel) {
			model = cm;
			rgbPixels = null;
			if (indexPixels == null) {
				indexPixels = new byte[BAR_WIDTH * BAR_HEIGHT];
				for (int y = 0; y < BAR_HEIGHT; y++)
					for (int x = 0; x < BAR_WIDTH; x++)
						indexPixels[y * BAR_WIDTH + x] = (byte)(BAR_HEIGHT - 1 - y);
			}
		} else {
			model = ColorModel.getRGBdefault();
			indexPixels = null;
			rgbPixels = new int[BAR_WIDTH * BAR_HEIGHT];
			for (int y = 0; y < BAR_HEIGHT; y++) {
				int v = BAR_HEIGHT - 1 - y;
				for (int x = 0; x < BAR_WIDTH; x++)
					rgbPixels[y * BAR_WIDTH + x] = 0xff000000 | (v << 16) | (v << 8) | v;
			}
		}
	}

	protected void deliverPixels(ImageConsumer ic, Rectangle area)
	{
		int off = area.y * BAR_WIDTH + area.x;
		if (indexPixels != null)
			ic.setPixels(area.x, area.y, area.width, area.height, model, indexPixels, off, BAR_WIDTH);
		else
			ic.setPixels(area.x, area.y, area.width, area.height, model, rgbPixels, off, BAR_WIDTH);
	}
}
