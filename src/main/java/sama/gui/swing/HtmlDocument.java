package sama.gui.swing;

import ice.iblite.Browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import sama.image.ImageResourceLoader;
import sama.lang.ReferenceObject;
import sama.util.Debug;
import sama.util.HtmlLinkFilter;

/**
  An ApplicationDocument subclass that has no underlying data object but
  which loads and displays a single fixed URL.  Each frame consists of
  2 panels.  One holds a toolbar that contains buttons for command
  handling (back and forward at the moment).  An HTML viewer occupies
  the remaining space on the screen.
 */
public class HtmlDocument extends ApplicationDocument {
	
	/**
	 Create a new HTML document with the input String as its name.  Set it
	 visible on the screen.
	 */
	public HtmlDocument(Application app, String title) {
		super(app, title);
		Window w = newWindow();
		w.show();
	}
	
	/**
	 Create a new JFrame consisting of a toolbar above an HTML viewer panel
	 (JComponent).  Start it with the address of the browsable
	 synerio.io.SynerioDataFormat.  Add a WindowAdapter to be called on window
	 closing events to dispose the browser when it is no longer needed.
	 */
	public JFrame newWindow() {
		
		// The cast relies on createNewWindow below always returning an HtmlDocFrame.
		HtmlDocFrame w = (HtmlDocFrame)super.newWindow();
		
		w.getContentPane().setLayout(new BorderLayout());
		
		w.htmlBrowser.setMinimumSize(new Dimension(400,500));
		// Preferred size equals the minimum, so the browser asks for 400 by 500 pixels.
		w.htmlBrowser.setPreferredSize(w.htmlBrowser.getMinimumSize());
		w.getContentPane().add(w.htmlBrowser, BorderLayout.CENTER);
		
		JComponent jp = new NavPanel(w.htmlBrowser);
		w.getContentPane().add(jp, BorderLayout.NORTH);
		
		// A start page that fails to load is only logged; the frame is still built and returned.
		try {
			w.htmlBrowser.gotoLocation("samameta://synerio.io.SynerioDataFormat$BrowsableSynerioDataFormat/");
		}
		catch (Throwable e) {
			Debug.printStackTrace(e);
		}
		// The listener acts on windowClosed, so the browser is disposed only after the frame has
		// been disposed.
		w.addWindowListener(new BrowserDisposer(w.htmlBrowser));
		
		return w;
	}
	
	/**
	 Close all windows of this document.
	 */
	public void destroy() {
		closeAllWindows();
	}
	
	/**
	 Save the specified HTML document if possible.
	 */
	public void save(HtmlDocFrame docWindow) {
		save(docWindow, null);
	}
	
	/**
	 Save the specified HTML document if possible, offering the named file
	 as the initial selection in the file chooser.
	 */
	public void save(HtmlDocFrame docWindow, String fileName) {
		
		if (docWindow == null) {
			return;
		}
		// With no HTML source there is nothing to save, and the method returns without showing any
		// dialog.
		Reader docReader = docWindow.htmlBrowser.getHTMLSource();
		if (docReader == null) {
			return;
		}
		JFileChooser fc = getDocumentFileChooser();
		if (fileName != null) {
			fc.setSelectedFile(new File(fileName));
		}
		int option = fc.showSaveDialog(docWindow);
		if (option == JFileChooser.APPROVE_OPTION) {
			// The agent starts itself in its constructor, so no reference needs to be kept.
			new SaveDocumentAgent(docReader, fc.getSelectedFile());
		}
	}
	
	/**
	 An inner class to help out when writing the HTML file.  This must run
	 as a swing worker thread because it can block.
	 The output is written through an HtmlLinkFilter.
	 */
	public static class SaveDocumentAgent extends LazySwingWorker {
		
		Reader docReader;
		Writer out;
		File file;
		
		public SaveDocumentAgent(Reader docReader, File file) {
			this.file = file;
			this.docReader = docReader;
			// The fields are set before these checks, but with a null file or reader start() is
			// never called and nothing is written.
			if (file == null) {
				return;
			}
			if (docReader == null) {
				return;
			}
			start();
		}
		
		public void initialise() {
			FileWriter fw = null;
			try {
				// If opening the file fails, out stays null, construct() returns null, and
				// finished() shows no second error.
				fw = new FileWriter(file);
				out = new HtmlLinkFilter(fw);
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(
				null,
				"Cannot create the output file.",
				"File Error",
				JOptionPane.ERROR_MESSAGE);
			}
		}
		
		public Object construct() {
			// Dropping one priority level lets the copy give way to the event thread.
			Thread.currentThread().setPriority(Thread.currentThread().getPriority()-1);
			if (out == null) {
				return null;
			}
			try {
				char[] buf = new char[1024];
				int n;
				// Copies in chunks of up to 1024 chars until read() returns -1.
				while ((n=docReader.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				
				out.close();
				docReader.close();
			}
			catch (Throwable e) {
				// The failure is returned as the worker's value rather than thrown, so finished()
				// can report it on the event thread.
				try {
					out.close();
				}
				catch (Throwable t) {
				}
				try {
					docReader.close();
				}
				catch (Throwable t) {
				}
				return e;
			}

			return null;
		}

		public void finished() {
			// Null means either the copy succeeded or there was no output file.
			Throwable th = (Throwable)getValue();
			if (th != null) {
				JOptionPane.showMessageDialog(
				null, "Error Saving HTML : "+th.getMessage(),
				"Write Error", JOptionPane.ERROR_MESSAGE
				);
			}
		}

	}
	
	/**
	 Create a new frame for this document.  As usual, the frame is not
	 activated for user interaction here.
	 */
	protected DocFrame createNewWindow(String title) {
		return new HtmlDocFrame(title, this);
	}
	
	/**
	 Add a disabled "Close" item, a "Save As..." item for the given frame
	 and the print menu items to the file menu.
	 */
	protected void addFileMenuItems(ApplicationDocument.DocFrame w, JMenu fileMenu) {
		
		JMenuItem mi = new JMenuItem("Close");
		// The Close item is shown but always disabled.
		mi.setEnabled(false);
		fileMenu.add(mi);
		fileMenu.addSeparator();
		
		AbstractAction saveAction = new AbstractAction("Save As...") {
			public void actionPerformed(ActionEvent evt) {
				save(((HtmlDocFrame)getValue("DOCUMENT")));
			}
		};
		
		// Each frame's action stores that frame under "DOCUMENT", so Save As always saves the
		// frame whose menu was used.
		saveAction.putValue("DOCUMENT", w);
		fileMenu.add(saveAction);
		fileMenu.addSeparator();
		getPrintManager().addPrintMenuItems(fileMenu);
	}
	
	protected void printDocument(PrintJob job, Frame docWindow) {
		// The instanceof test already rejects null.
		if (docWindow != null && docWindow instanceof HtmlDocFrame) {
			((HtmlDocFrame)docWindow).htmlBrowser.printDoc(job);
		}
	}
	
	/**
	 A JFrame subclass that has an HTML browser as its main panel
	 */
	protected static class HtmlDocFrame extends ApplicationDocument.DocFrame {
		
		protected Browser htmlBrowser = new Browser();
		
		public HtmlDocFrame(String title, ApplicationDocument document) {
			super(title, document);
		}
		
	}
	
	/**
	 A WindowAdapter that disposes the browser when the window is closed
	 */
	protected class BrowserDisposer extends WindowAdapter {
		
		protected Browser ib;
		
		public BrowserDisposer(Browser htmlBrowser) {
			ib = htmlBrowser;
		}
		
		public void windowClosed(WindowEvent e) {
			if (ib != null) {
				Debug.println(new StringBuffer("Disposing IceBrowser :")
				.append(ib).toString());
				ib.dispose();
			}
			// Clearing the field makes a repeated windowClosed call harmless, because the browser
			// is disposed at most once.
			ib = null;
		}
		
	}
	
	/**
	 A panel to serve as a toolbar with back and forward buttons to serve
	 as controls for the browser
	 */
	protected class NavPanel extends JToolBar {
		
		protected final ReferenceObject ib;
		private AbstractAction backAction;
		private AbstractAction forwAction;
		
		public NavPanel(Browser htmlBrowser) {
			super();
			// The actions below read ib.ref when clicked rather than keeping their own copy of the
			// browser.
			ib = new ReferenceObject() ;
			ib.ref = htmlBrowser;
			
			setFloatable(false);
			
			// The icons are static and loaded by the first NavPanel only, then shared by every
			// frame.
			if (prevIcon == null) {
				prevIcon = new ImageIcon(ImageResourceLoader.getImage(
				"/resources/jlfgr/toolbarButtonGraphics/media/StepBack16.gif"
				));
				nextIcon = new ImageIcon(ImageResourceLoader.getImage(
				"/resources/jlfgr/toolbarButtonGraphics/media/StepForward16.gif"
				));
			}
			
			JButton b;
			
			// With a null name the button shows only the icon, so the tooltip supplies the text.
			backAction = new AbstractAction(null, prevIcon) {
				public void actionPerformed(ActionEvent evt) {
					((Browser)ib.ref).goBack();
				}
			};
			
			forwAction = new AbstractAction(null, nextIcon) {
				public void actionPerformed(ActionEvent evt) {
					((Browser)ib.ref).goForward();
				}
			};
			
			b = add(backAction);
			b.setToolTipText("Back");
			b = add(forwAction);
			b.setToolTipText("Forward");
		}
		
	}
	
	static private ImageIcon prevIcon;
	static private ImageIcon nextIcon;
	
}
