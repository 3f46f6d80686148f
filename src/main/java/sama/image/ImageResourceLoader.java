/*
 * Loads images named as resources and blocks until they finish, using a MediaTracker tied to a
 * caller's frame or to a temporary hidden one. The static load methods fill a caller's Image array
 * by index and null out each name whose image finished, so the names left mark what remains. An
 * instance keeps one name array and one image array and repeats load until a call succeeds, then
 * caches that result.
 */
package sama.image;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import sama.util.Debug;
import sama.util.ResourceLoader;

/**
 * Helper class for managing lazy loading of Image resources
 * <p>
 * Support classes for the ImageObserver interface either provide Synchronous
 * access e.g. MediaTracker, or Asynchronous e.g. the Component implementation.
 * ImageResourceLoader provides an alternate Synchronous interface.
 */
public class ImageResourceLoader
{
	Image[]  images;
	String[] imageResourceNames;
	/**
	 * Once true, isComplete returns without loading again.
	 */
	boolean	 loaded = false;

	public ImageResourceLoader(String[] imageResourceNames) {
		images = new Image[imageResourceNames.length];
		// Kept by reference, so load's clearing of finished names shows in the caller's array.
		this.imageResourceNames = imageResourceNames;
	}
	
	public ImageResourceLoader(String imageResourceName) {
		images = new Image[1];
		imageResourceNames = new String[1];
		imageResourceNames[0] = imageResourceName;
	}
	
	public static Image getImage(String resourceName) {
		Image img = Toolkit.getDefaultToolkit().getImage(ResourceLoader.getURL(resourceName));
		if (img == null) {
			Debug.println(new StringBuffer("Can't locate Image Resource : ")
				.append(resourceName).toString());
		}
		return img;
	}
	
	public static Image load(String resourceName) {
		Frame w   = newInvisibleFrame();
		Image img = load(w, resourceName);
		w.dispose();
		return img;
	}

	public static Image load(Frame f, String resourceName) {
		Image[] im = new Image[1];
		String[]  name = new String[1];
		name[0] = resourceName;
		load(f, name, im);
		return im[0];
	}

	public static boolean load(String[] imageResourceNames, Image[] imgs) {
		Frame w = newInvisibleFrame();
		boolean loaded = load(w, imageResourceNames, imgs);
		w.dispose();
		return loaded;
	}

	public static boolean load(Frame w, String[] imageResourceNames, Image[] imgs) {
		MediaTracker watchdog = new MediaTracker(w);
		Toolkit tk   = Toolkit.getDefaultToolkit();
		int   N      = imageResourceNames.length;
		// Only the shorter array's length is walked.
		if (imgs.length < N) N = imgs.length;
		for (int i = 0; i < N; i++) {
			if (imageResourceNames[i] != null)
			{
				imgs[i] = tk.getImage(ResourceLoader.getURL(imageResourceNames[i]));
				if (imgs[i] == null) {
					Debug.println(new StringBuffer("Can't locate Image Resource : ")
						.append(imageResourceNames[i]).toString());
				} else {
					// The array index is the tracker ID, which the checkID pass below relies on.
					watchdog.addImage(imgs[i], i);
				}
 			}
		}

		// Start loading and wait until everything is done or an error occurs
		while ((watchdog.checkAll(true) == false) && (watchdog.isErrorAny() == false)) {
			try {
				watchdog.waitForAll(0L);
			} catch (InterruptedException e) {}
		}

		// If all loaded OK, we don't need the resource names any more
		if (watchdog.checkAll()) {
			// Clearing finished names lets a later isComplete retry skip them while keeping their
			// Image objects, so it loads only the rest.
			for (int i = 0; i < N; i ++) {
				imageResourceNames[i] = null;
			}
		} else {
			for (int i = 0; i < N; i ++) {
				if (watchdog.checkID(i)) {
					imageResourceNames[i] = null;
				}
			}
		}
		// A name whose image came back null is logged but never tracked, so it does not make this
		// false.
		return watchdog.isErrorAny() == false;
	}

	public boolean isComplete() {
		if (loaded == false) {
			loaded = load(imageResourceNames, images);
		}
		return loaded;
	}
	
	public boolean isComplete(Component com) {
		// Falls back to a hidden frame when no Frame encloses the component.
		Frame f = ImageUtils.getParentFrame(com);
		if (f == null) {
			return isComplete();
		}
		return isComplete(f);
	}

	public boolean isComplete(Frame f) {
		if (loaded == false) {
			loaded = load(f, imageResourceNames, images);
		}
		return loaded;
	}

	public Image getImage(int i) {
		return images[i];
	}

	private static Frame newInvisibleFrame() {
		Frame w = new Frame();
		w.setVisible(false);
		// addNotify gives the frame a native peer so it is displayable without being shown;
		// callers dispose it afterwards.
		w.addNotify();
		return w;
	}
}
