/* Stand-in for the Acme image encoders (Acme.JPM.Encoders.GifEncoder): writes a GIF of
 * the image of an ImageProducer through javax.imageio. */
package Acme.JPM.Encoders;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * An image of at most 256 colours is written with exactly its colours; one
 * with more is reduced to 256 by the image I/O GIF writer.
 */
public class GifEncoder extends ImageEncoder
{
	public GifEncoder(ImageProducer producer, OutputStream out)
	{
		super(producer, out);
	}

	protected void encodePixels(int width, int height, int[] rgb, OutputStream out) throws IOException
	{
		Map palette = new LinkedHashMap();
		for (int i = 0; i < rgb.length && palette.size() <= 256; i++) {
			Integer c = Integer.valueOf(rgb[i]);
			if (!palette.containsKey(c)) palette.put(c, Integer.valueOf(palette.size()));
		}
		BufferedImage image;
		if (palette.size() <= 256) {
			int n = Math.max(palette.size(), 2);
			byte[] r = new byte[n], g = new byte[n], b = new byte[n];
			for (Object o : palette.entrySet()) {
				Map.Entry e = (Map.Entry)o;
				int c = ((Integer)e.getKey()).intValue();
				int i = ((Integer)e.getValue()).intValue();
				r[i] = (byte)(c >> 16);
				g[i] = (byte)(c >> 8);
				b[i] = (byte)c;
			}
			IndexColorModel cm = new IndexColorModel(8, n, r, g, b);
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
			java.awt.image.WritableRaster raster = image.getRaster();
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					raster.setSample(x, y, 0, ((Integer)palette.get(Integer.valueOf(rgb[y * width + x]))).intValue());
		} else {
			// Above 256 colours this stub leaves the reduction to the image I/O GIF writer,
			// whereas the Acme GifEncoder refuses such an image with an IOException.
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, rgb, 0, width);
		}
		java.util.Iterator writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext()) throw new IOException("no GIF writer available");
		ImageWriter writer = (ImageWriter)writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// rows in order (not interlaced)
		param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
			ios.close();
		}
	}
}
