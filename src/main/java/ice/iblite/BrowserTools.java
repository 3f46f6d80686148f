package ice.iblite;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Helpers of the browser: saving a download to a file the user picks, finding the window of a
 * component and comparing URLs without resolving host names.
 */
class BrowserTools {
	private Component component;

	BrowserTools(Component component) {
		this.component = component;
	}

	/**
	 * Asks for a target file (on the event thread) and copies the stream into it. A cancelled
	 * choice, or no display to ask on, is an IOException, so the caller reports that nothing was
	 * saved. The stream is closed in every case.
	 */
	void saveStream(InputStream in) throws IOException {
		try {
			File target = chooseFile();
			if (target == null) throw new IOException("No file chosen");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}

	private File chooseFile() throws IOException {
		final File[] chosen = new File[1];
		Runnable ask = new Runnable() {
			public void run() {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Save download as");
				if (chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
					chosen[0] = chooser.getSelectedFile();
				}
			}
		};
		try {
			if (SwingUtilities.isEventDispatchThread()) ask.run();
			else SwingUtilities.invokeAndWait(ask);
		}
		catch (InterruptedException e) {
			throw new IOException("Download interrupted");
		}
		catch (InvocationTargetException e) {
			throw new IOException(String.valueOf(e.getCause()));
		}
		catch (RuntimeException e) {
			// HeadlessException among others: there is nobody to ask.
			throw new IOException(e.toString());
		}
		return chosen[0];
	}

	/**
	 * The first Frame among the component and its parents, or null.
	 */
	static Frame getParentFrame(Component c) {
		while (c != null) {
			if (c instanceof Frame) return (Frame) c;
			c = c.getParent();
		}
		return null;
	}

	/**
	 * True when both URLs name the same document, whatever their #ref parts. A null URL never
	 * matches.
	 */
	static boolean isSameDocument(URL u1, URL u2) {
		if (u1 == null || u2 == null) return false;
		return withoutRef(u1).equals(withoutRef(u2));
	}

	/**
	 * Equality for the page cache, by the written form (URL.equals would resolve host names).
	 */
	static boolean sameURL(URL u1, URL u2) {
		if (u1 == null || u2 == null) return u1 == u2;
		return u1.toExternalForm().equals(u2.toExternalForm());
	}

	private static String withoutRef(URL u) {
		String s = u.toExternalForm();
		int hash = s.indexOf('#');
		return (hash < 0) ? s : s.substring(0, hash);
	}
}
