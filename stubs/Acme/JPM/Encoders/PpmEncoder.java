/* Stand-in for the Acme image encoders (Acme.JPM.Encoders.PpmEncoder): writes a binary
 * PPM (P6, maxval 255) of the image of an ImageProducer. */
package Acme.JPM.Encoders;

import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.OutputStream;

public class PpmEncoder extends ImageEncoder
{
	public PpmEncoder(ImageProducer producer, OutputStream out)
	{
		super(producer, out);
	}

	protected void encodePixels(int width, int height, int[] rgb, OutputStream out) throws IOException
	{
		out.write(("P6\n" + width + " " + height + "\n255\n").getBytes("US-ASCII"));
		byte[] row = new byte[width * 3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = rgb[y * width + x];
				row[3 * x] = (byte)(p >> 16);
				row[3 * x + 1] = (byte)(p >> 8);
				row[3 * x + 2] = (byte)p;
			}
			out.write(row);
		}
	}
}
