/* Stand-in for the Acme image encoders (Acme.JPM.Encoders.TiffEncoder): writes an
 * uncompressed rgb TIFF of the image of an ImageProducer through javax.imageio. */
package Acme.JPM.Encoders;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class TiffEncoder extends ImageEncoder
{
	public TiffEncoder(ImageProducer producer, OutputStream out)
	{
		super(producer, out);
	}

	protected void encodePixels(int width, int height, int[] rgb, OutputStream out) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, rgb, 0, width);
		if (!ImageIO.write(image, "tiff", out)) throw new IOException("no TIFF writer available");
	}
}
