package lt.selmera.image.wbmp;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides conversion from RGB images to WBMP
 * black-white format. In case of multiframe
 * images encodes just first frame
 */
public class WBMPEncoder {
	byte data[];
	private int width;
	private int height;
	/**
	 * Pixels brighter than this become bit 1.
	 */
	private int threshold = 127;
	private DataOutputStream output;
	private Image image;

	/**
	 * Writes image in WBMP format to he specified {@code OutputStream}
	 *
	 * @param image  image to be coded
	 * @param stream stream where to write encoded data
	 * @throws IOException          exception thrown if an I/O error occurs while writing data to stream
	 * @throws InterruptedException if thread is interrupted while data preparation
	 * @throws AWTException         if fails to retrieve image data
	 */
	public void encode(Image image, OutputStream stream) throws IOException, InterruptedException, AWTException {
		output = new DataOutputStream(stream);

		this.image = image;
		this.width = image.getWidth(null);
		this.height = image.getHeight(null);
		writeHeader();
		writeBitmap();
		output.flush();
	}

	/**
	 * Sets clearness of the resulting image. Clearness is float value.
	 *
	 * @param clearness value of clearness
	 */
	public void setClearness(float clearness) {
		// Maps 0..1 onto 0..255, so 0.5 gives 127. Values outside that range set the threshold to
		// 0.
		if (clearness < 0) {
			threshold = 0;
		} else if (clearness > 1) {
			threshold = 0;
		} else {
			threshold = (int) (clearness * 255);
		}
	}

	private void writeHeader() throws IOException {
		output.write(0);    //mode
		output.write(0);    //dataType
		writeVarInt(width);
		writeVarInt(height);
	}

	private void writeBitmap() throws IOException, AWTException, InterruptedException {
		// Bits are packed most significant first, and each row is padded to a whole byte.
		byte data = 0;
		int pixels[] = new int[width * height];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		try {
			if (grabber.grabPixels() != true) {
				throw new AWTException("Image grabber returned false: " + grabber.status());
			}
		} catch (InterruptedException e) {
			throw e;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				//shift all bits one places further and add information about next pixel
				data = (byte) (data << 1 | (byte) toBit(pixels[y * width + x]));
				if ((x + 1) % 8 == 0) {
					this.output.write(data);
					data = 0;
				}
			}
			//append tail of last byte, if needed
			if (width % 8 != 0) {
				// Shifts in zero bits up to the byte boundary. With width 10, the second byte of a
				// row holds two pixel bits followed by six zeros.
				for (int i = width; i < (width / 8 + 1) * 8; i++) {
					data = (byte) (data << 1 | 0);
				}
				this.output.write(data);
				data = 0;
			}
		}
	}

	private int toBit(int pixel) {
		// Mean of R, G and B, with alpha ignored. Pure red gives 255/3 = 85, which is below the
		// default 127, so it becomes bit 0.
		int brightness = (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;
		return (brightness > threshold ? 1 : 0);
	}

	/**
	 * Uses seven bits per byte, most significant group first, with the high bit set on every byte
	 * but the last. For example, 200 is written as 0x81 0x48, and 0 as a single zero byte.
	 */
	private void writeVarInt(int n) throws IOException {
		String binary = Integer.toBinaryString(n);
		int binaryLength = binary.length();
		int bytes = binaryLength / 7;
		if (binaryLength % 7 != 0) bytes++;
		int array[] = new int[bytes];
		for (int i = bytes -1; i >= 0; i--) {
			StringBuffer bin = new StringBuffer("");
			for (int j = 0; j < 7; j++) {
				if (--binaryLength < 0) {
					bin.insert(0, '0');
				} else {
					bin.insert(0, binary.charAt(binaryLength));
				}
			}
			if (i != bytes -1) {
				bin.insert(0, '1');
			} else {
				bin.insert(0, '0');
			}
			array[i] = Integer.parseInt(bin.toString(), 2);
		}
		for (int i = 0; i < array.length; i++) {
			output.write(array[i]);
		}
	}
}
