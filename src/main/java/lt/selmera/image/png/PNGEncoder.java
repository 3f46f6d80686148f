package lt.selmera.image.png;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes an image as a single 8-bit RGBA PNG made of IHDR, one IDAT and IEND chunks.
 */
public class PNGEncoder {
	/**
	 * PNG signature is fixed, need to be exactly as defined in standard
	 */
	private final static byte[] signature = new byte[]{ -119, 80, 78, 71, 13, 10, 26, 10 };
	private int width;
	private int height;
	private int bitDepth;
	private int colorType;
	private DataOutputStream output;
	private Image image;

	/**
	 * Encodes image to PNG format and writes it as binary data to specified {@code OutputStream}.
	 *
	 * @param image  image to be encoded to PNG
	 * @param stream stream where to write output binary data
	 * @throws IOException          if writing to output stream fails
	 * @throws InterruptedException if its interrupted while waiting for image data to be generated
	 */
	public void encode(Image image, OutputStream stream) throws IOException, InterruptedException {
		output = new DataOutputStream(stream);
		this.image = image;
		width = this.image.getWidth(null);
		height = this.image.getHeight(null);
		bitDepth = 8;
		// Per the PNG standard these mean 8 bits per sample and colour type 6 (RGB with alpha), so
		// each pixel takes four bytes.
		colorType = 6;
		
		writeSignature();
		writeHeader();
		writeImageData();
		writeEnd();
	}

	private void writeSignature() throws IOException {
		output.write(signature);
	}

	private void writeHeader() throws IOException {
		Chunk chunk = new Chunk(this, "IHDR");
		chunk.writeInt(width);
		chunk.writeInt(height);
		chunk.writeByte((byte) bitDepth);
		chunk.writeByte((byte) colorType);
		// Compression, filter and interlace methods, all 0: deflate, adaptive filtering and no
		// interlacing.
		chunk.writeByte((byte) 0);
		chunk.writeByte((byte) 0);
		chunk.writeByte((byte) 0);
		chunk.writeTo(output);
	}

	/**
	 * Writes image pixel data.
	 *
	 * @throws IOException          if writing image pixel data to output stream fails
	 * @throws InterruptedException if its interrupted while waiting for image data to be generated
	 */
	private void writeImageData() throws IOException, InterruptedException {
		ImageScanLineGrabber grabber = new ImageScanLineGrabber();

		// Sizes the line buffer before production starts; the producer's own setDimensions call
		// replaces it.
		grabber.setDimensions(width, height);
		grabber.setSource(image.getSource());

		Chunk chunk = new Chunk(this, "IDAT");
		// All scan lines go into one IDAT chunk. finish() must run before writeTo so the tail of
		// the deflate stream is part of the chunk data.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		DeflaterOutputStream deflaterStream = new DeflaterOutputStream(chunk, deflater);
		ImageScanLineConsumer encoder = new Encoder(deflaterStream);
		grabber.addImageScanLineConsumer(encoder);
		grabber.startGrabbing();
		// waiting for image
		((Encoder) encoder).awaitCompletion();
		deflaterStream.finish();
		deflater.end();
		chunk.writeTo(output);
	}

	private void writeEnd() throws IOException {
		Chunk chunk = new Chunk(this, "IEND");
		chunk.writeTo(output);
	}

	/**
	 * This class handles all the work with PNG chunks.
	 */
	private static class Chunk extends DataOutputStream {
		private String type;
		private final PNGEncoder encoder;

		public Chunk(PNGEncoder encoder, String type) throws IOException {
			super(new ByteArrayOutputStream());
			this.encoder = encoder;
			this.type = type;
		}

		/**
		 * Writes the length, type, data and then a CRC-32 over type and data, which is the PNG
		 * chunk layout. Only the low byte of each type char is kept, so the type must be four
		 * ASCII characters.
		 */
		public void writeTo(DataOutputStream stream) throws IOException {
			this.flush();
			byte[] typeData = new byte[4];
			typeData[0] = (byte) type.charAt(0);
			typeData[1] = (byte) type.charAt(1);
			typeData[2] = (byte) type.charAt(2);
			typeData[3] = (byte) type.charAt(3);
			byte[] data = ((ByteArrayOutputStream) out).toByteArray();
			int dataLength = data.length;
			stream.writeInt(dataLength);
			stream.write(typeData);
			stream.write(data, 0, dataLength);
			final CRC32 crc = new CRC32();
			crc.reset();
			crc.update(typeData, 0, 4);
			crc.update(data, 0, dataLength);
			stream.writeInt((int) crc.getValue());
		}
	}

	private class Encoder implements ImageScanLineConsumer {
		private OutputStream out;
		private boolean done;

		public Encoder(OutputStream out) {
			this.out = out;
		}

		/**
		 * Each line becomes a filter byte 0 (no filter) followed by R, G, B, A for every pixel.
		 * For example, 0x80FF4020 gives FF 40 20 80, and a 3-pixel line takes 13 bytes.
		 */
		public void processScanLine(int line[]) {
			try {
				int size = line.length;
				int colorDataSize = size * 4;
				byte colorData[] = new byte[colorDataSize];
				for (int i = 0; i < size; i++) {
					colorData[i * 4] = (byte) ((line[i] >> 16) & 0xff); //R
					colorData[i * 4 + 1] = (byte) ((line[i] >> 8) & 0xff); //G
					colorData[i * 4 + 2] = (byte) (line[i] & 0xff); //B
					colorData[i * 4 + 3] = (byte) ((line[i] >> 24) & 0xff); //A
				}
				out.write(0);
				out.write(colorData, 0, colorDataSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * done is read under the same lock that imageComplete takes, so if the image has already
		 * completed this returns at once instead of blocking.
		 */
		public synchronized void awaitCompletion() throws InterruptedException {
			if (done)
				return;
			wait();
		}

		public synchronized void imageComplete() {
			done = true;
			notify();
		}
	}
}
