/*
 * Static AWT helpers that block until images finish loading, create off-screen images and find the
 * Frame that encloses a component. Each helper without a Frame argument builds a hidden,
 * peer-backed frame, uses it, then disposes it.
 */
package sama.image;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;

import sama.util.Debug;

public final class ImageUtils
{
   private ImageUtils() {}

	public static void waitForImage(Image img) {
		Frame w = newInvisibleFrame();
		waitForImage(img, w);
		w.dispose();
	}

	public static void waitForImage(Image img, Frame f) {
		MediaTracker tracker = new MediaTracker(f);
		tracker.addImage(img, 0);
		try {
			// Interruption ends the wait silently, and the image may still be loading.
			tracker.waitForAll();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			Debug.printStackTrace(e);
		}
	}

	public static void waitForImages(Image[] imgs) {
		Frame w = newInvisibleFrame();
		waitForImages(imgs, w);
		w.dispose();
	}
		
	public static void waitForImages(Image[] imgs, Frame f) {
		MediaTracker tracker = new MediaTracker(f);
		for (int i = 0; i < imgs.length; i++) {
			// Nulls are skipped, and each image's array index is its tracker ID.
			if (imgs[i] != null)
				tracker.addImage(imgs[i], i);
		}
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			Debug.printStackTrace(e);
		}
	}

	public static Image newOffscreenImage(Dimension size) {
		return newOffscreenImage(size.width, size.height);
	}

	public static Image newOffscreenImage(int width, int height) {
		Frame w   = newInvisibleFrame();
		// Component.createImage returns null for a component that is not displayable, hence the
		// frame from newInvisibleFrame.
		Image img = w.createImage(width, height);
		w.dispose();
		return img;
	}

	public static Image newOffscreenImage(Image img) {
		Frame w   = newInvisibleFrame();
		Image img2 = w.createImage(img.getWidth(w), img.getHeight(w));
		w.dispose();
		return img2;
	}

	public static Frame getParentFrame(Component comp) {
		if (comp == null)
			return null;
		
		if (comp instanceof Frame)
			return (Frame)comp;
		
		// Walks up the containers and returns the nearest Frame, or null if there is none.
		for (Container c = comp.getParent(); c != null; c = c.getParent()) {
			if (c instanceof Frame)
				return (Frame)c;
		}
		return null;
	}

	private static Frame newInvisibleFrame() {
		Frame w = new Frame();
		w.setVisible(false);
		w.addNotify();
		return w;
	}
}
