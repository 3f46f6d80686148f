/*
 * Shows one data set record as rendered HTML, with a record selector above it. A shared Model owns
 * the HTML document, its editor kit and the selection models. When the selection settles, the
 * Model points its record at the chosen index and builds the page in a SwingWorker into a buffer.
 * It then replaces the whole document with the result. The panel only displays that document and
 * switches the cursor while its text is being replaced.
 */
package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import pds.io.Dsd;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.gui.swing.SwingWorker;
import sama.gui.swing.ViewManager;
import sama.util.Debug;
import sama.util.HtmlPage;

/**
 * Several panels can be built on one Model, since the document and the selector models live in the
 * Model and not in the panel.
 */
public class DataSetRecordHtmlViewPanel extends javax.swing.JPanel
{
	final JEditorPane htmlPane;

	// Cached class used to locate the image resources
	static Class pdsProductFileClass;

	public DataSetRecordHtmlViewPanel(final ViewManager.View view)
	{
		super(new BorderLayout());
		JPanel p = this;
		final Model model = (Model) view.getModel();

		// htmlPane is JEditorPane, which is a JTextComponent
		htmlPane = new JEditorPane();
		// The kit is set before the document so that the pane renders the Model's HTMLDocument
		// with the matching HTML kit.
		htmlPane.setEditorKit(model.htmlEditorKit);
		htmlPane.setDocument(model.htmlDocument);
		htmlPane.setEditable(false);

		JScrollPane scroller = new JScrollPane(htmlPane);
		scroller.setPreferredSize(new Dimension(400, 300));

		// The selector drives dsm, whose change events reach Model.updateData through the
		// listeners installed in the Model constructor.
		p.add(new PdsRecordSelector(((Model) view.getModel()).dsm), BorderLayout.NORTH);
		p.add(scroller, BorderLayout.CENTER);

		// Install a listener to change the cursor when
		// the document is changed. That should (!) 
		// reflect the HTML rendering process too
		htmlPane.getCaret().deinstall(htmlPane);
		// Removing the text turns on the wait cursor, and so does inserting it. Only changedUpdate
		// queues a restore, which runs after the events already waiting on the event queue.
		model.htmlDocument.addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent theEvent) {
				Debug.println("changedUpdate");
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							Debug.println("changedUpdate done");
							htmlPane.setCursor(Cursor.getDefaultCursor());
						}
					}
				);
			}
			public void insertUpdate(DocumentEvent theEvent) {
				Debug.println("insertUpdate");
				Cursor WAIT = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				htmlPane.setCursor(WAIT);
			}
			public void removeUpdate(DocumentEvent theEvent) {
				Debug.println("removeUpdate");
				Cursor WAIT = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				htmlPane.setCursor(WAIT);
			}
		} );

		// Initialise the contents
		model.updateData();
	}

	public JTextComponent getHtmlComponent()
	{
		return htmlPane;
	}


	/**
	 * Holds the data set `ds`, the record `dsr` and `lastDsd`, the data set they were last built
	 * for. `ds` and `dsr` are replaced as a pair by initialiseData.
	 */
	public static class Model extends ViewManager.ViewModel
	{
		PdsRecordSelector.PdsDataSetRecordModel dsm;

		HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
		HTMLDocument htmlDocument = (HTMLDocument) htmlEditorKit.createDefaultDocument();
		DataSet ds;
		DataSetRecord dsr;
		Dsd lastDsd = null;

		// The buffer for the HTML documents
		protected final CharArrayWriter generatedDocumentSource = new CharArrayWriter();

		// Some useful definitions
		private final int[] sizeMap = {5, 6, 7, 8, 10, 12, 14, 18, 24, 36, 48};
		/**
		 * Sizes are indexes into sizeMap relative to medium. For example, medium 5 gives 12pt,
		 * small 4 gives 10pt and xx_large 8 gives 24pt, so h1 is 24pt and body text is 12pt.
		 */
		private final int medium = 5;
		private final int small = medium-1;
		private final int x_small = medium-2;
		private final int xx_small = medium-3;
		private final int large = medium+1;
		private final int x_large = medium+2;
		private final int xx_large = medium+3;

		// Default style changes
		private final String styleChanges =
				"body { font-family: serif } "
				+ "big { font-size: " + sizeMap[x_large] + "pt } "
				+ "body { font-size: " + sizeMap[medium] + "pt } "
				+ "kbd { font-size: " + sizeMap[small] + "pt } "
				+ "code { font-size: " + sizeMap[small] + "pt } "
				+ "samp { font-size: " + sizeMap[small] + "pt } "
				+ "small { font-size: " + sizeMap[x_small] + "pt } "
				+ "th { padding-bottom: 0; padding-top: 0; margin-bottom: 0; margin-top: 0} "
				+ "td { padding-bottom: 0; padding-top: 0; margin-bottom: 0; margin-top: 0} "
				+ "th p { padding-bottom: 0; padding-top: 0; margin-bottom: 0; margin-top: 0} "
				+ "td p { padding-bottom: 0; padding-top: 0; margin-bottom: 0; margin-top: 0} "
				+ "h1 { font-size: " + sizeMap[xx_large] + "pt; " + "margin-bottom: 6; margin-top: 7 } "
				+ "h2 { font-size: " + sizeMap[x_large] + "pt; " + "margin-bottom: " + 2 + "; margin-top: " + 7 + " } "
				+ "h3 { font-size: " + sizeMap[large] + "pt; " + "margin-bottom: " + 4 + "; margin-top: " + 7 + " } "
				+ "h4 { font-size: " + sizeMap[medium] + "pt; " + "margin-bottom: " + 3 + "; margin-top: " + 7 + " } "
				+ "h5 { font-size: " + sizeMap[small] + "pt; " + "margin-bottom: " + 2 + "; margin-top: " + 7 + " } "
				+ "h6 { font-size: " + sizeMap[x_small] + "pt; " + "margin-bottom: " + 1 + "; margin-top: " + 7 + " } "
				+ "h7 { font-size: " + sizeMap[xx_small] + "pt; " + "margin-bottom: " + 0 + "; margin-top: " + 0 + " } "
				+ "p { font-size: " + sizeMap[medium] + "pt; " + "margin-top: " + 10 + " }";

		protected EventListenerList listenerList = new EventListenerList();


		public Model(PdsDocument document) throws IOException { this(document, null); }

		/**
		 * The style rules and the image base URL must be set before any HTML is read into the
		 * document. The base is a resource folder found through the cached class, so relative
		 * image paths in the generated pages resolve against it. A null selectedDsd is passed
		 * straight to the selector model.
		 */
		public Model(PdsDocument document, Dsd selectedDsd)
			throws IOException
		{
			// Style changes
			htmlDocument.getStyleSheet().addRule(styleChanges);

			// Image base
			htmlDocument.setBase(((pdsProductFileClass == null)
					? (pdsProductFileClass = classForName("pds.io.PdsProductFile"))
					: pdsProductFileClass)
					.getResource("/resources/enviview/"));

			// Set up the data set records
			dsm = new PdsRecordSelector.PdsDataSetRecordModel(document, selectedDsd);
			dsm.getRecordModel().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					// Dragging the record slider fires many events; the page is rebuilt only once
					// the value stops adjusting.
					if (!dsm.getRecordModel().getValueIsAdjusting())
						updateData();
				}
			});
			dsm.getComboBoxModel().addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent evt) { }
				public void intervalRemoved(ListDataEvent evt) { }
				public void contentsChanged(ListDataEvent evt) { updateData(); }
			});
			// `lastDsd` is still null here, so the first updateData call runs initialiseData again
			// for the same data set before it records `lastDsd`.
			initialiseData(dsm.getComboBoxModel().getSelectedDsd());
		}

		public boolean isShowingDataSet(final Dsd dsd)
		{
			return dsm.isSelectedDsd(dsd);
		}

		/**
		 * Both write methods serialise the whole document, from offset 0 to its length. A
		 * BadLocationException is logged, not thrown, so the caller may get partial output.
		 */
		public void write(OutputStream out) throws IOException {
			try {
				htmlEditorKit.write(out, htmlDocument, 0, htmlDocument.getLength());
			} catch (javax.swing.text.BadLocationException e) {
				Debug.printStackTrace(e);
			}
		}

		public void write(Writer out) throws IOException {
			try {
				htmlEditorKit.write(out, htmlDocument, 0, htmlDocument.getLength());
			} catch (javax.swing.text.BadLocationException e) {
				Debug.printStackTrace(e);
			}
		}

		protected void updateData()
		{
			final Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
			// If the record range maximum differs from the data set's record count, the selector
			// is taken to be mid-update and no page is built. For example, a maximum of 0 for a
			// data set of 120 records returns at once.
			final int max = dsm.getRecordModel().getMaximum();

			// Ignore small max, assume data set is being updated
			if (max != dsd.dsrCount)
				return;

			if (dsd != lastDsd)
			{
				try {
					// On failure the old `ds`, `dsr` and `lastDsd` stay in place, and the combo
					// box is put back to the previous data set by name. Nothing is put back if no
					// data set was shown before.
					initialiseData(dsd);
				} catch (Throwable e) {
					Debug.printStackTrace(e);
					JOptionPane.showMessageDialog(null,
											"An error occurred reading the data set\n"
											+ e.getMessage(),
											"Error",
											JOptionPane.ERROR_MESSAGE);
					if (lastDsd != null)
						dsm.getComboBoxModel().setSelectedItem(lastDsd.name);
					return;
				}
				lastDsd = dsd;
			}

			final int r = dsm.getRecordModel().getValue();
			try {
				// The lock on the buffer is also held by the worker while it writes a page. This
				// keeps the record index from moving in the middle of a page.
				synchronized (generatedDocumentSource) { dsr.setRecordIndex(r); }
			} catch (Throwable e) {
				Debug.printStackTrace(e);
				JOptionPane.showMessageDialog(null,
											"An error occurred reading the data set record: "
											+ r
											+ "\n"
											+ e.getMessage(),
											"Error",
											JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Use a SwingWorker to perform the construction of the HTML document
			final Object[] args = {generatedDocumentSource, ds, dsr};
			// The buffer and the current `ds`/`dsr` are handed over as the worker argument, so
			// construct uses the objects captured at this moment even if initialiseData swaps the
			// fields later.
			SwingWorker worker = new SwingWorker(args) {
				public Object construct() {
					final Object[] args = (Object[]) getWorkerArgument();
					CharArrayWriter generatedDocumentSource = (CharArrayWriter) args[0];
					final DataSet ds = (DataSet) args[1];
					final DataSetRecord dsr = (DataSetRecord) args[2];

					synchronized (generatedDocumentSource) {
						try {
							// The page writes into the shared buffer. The buffer is reset after
							// the page is created and before any content is written, so earlier
							// output is discarded.
							final HtmlPage page = new HtmlPage(generatedDocumentSource);
							generatedDocumentSource.reset();
							ds.toHtmlPage(page, dsr, /*fBigFields=*/false);
							generatedDocumentSource.close();
							// toCharArray returns a copy, so the result stays valid after the next
							// update resets the buffer.
							return generatedDocumentSource.toCharArray();
						} catch (java.lang.InterruptedException e) {
							Debug.printStackTrace(e);
							return null;
						}
					}
				}
				public void finished() {
					final char[] html = (char[]) getValue();
					// A null result means generation was interrupted; the document keeps the
					// previous page.
					if (html == null) return;
					// Install the new view, removing the old
					try {
						// The old text is removed first so that the read starts with an empty
						// document. These changes fire the events that set and then clear the wait
						// cursor in the panel.
						htmlDocument.remove(0, htmlDocument.getLength());
						htmlEditorKit.read(new CharArrayReader(html), htmlDocument, 0);
					} catch (java.util.EmptyStackException e) {
						Debug.printStackTrace(e);
					} catch (javax.swing.text.BadLocationException e) {
						Debug.printStackTrace(e);
					} catch (java.io.IOException e) {
						Debug.printStackTrace(e);
					}
				}
			};
		}

		/**
		 * The "SPH" data set uses the product's own record instead of a new one; any other data
		 * set gets a fresh record from newDataSetRecord. Both values are obtained before either
		 * field is assigned, so an exception leaves the pair unchanged.
		 */
		private void initialiseData(final Dsd dsd)
			throws IOException
		{
			final DataSet newds;
			final DataSetRecord newdsr;
			if ("SPH".equals(dsd.name)) {
				newds = dsd.getProduct().getSphDataSet();
				newdsr = dsd.getProduct().getSph();
			} else {
				newds = dsd.getDataSet();
				newdsr = newds.newDataSetRecord();
			}
			ds = newds;
			dsr = newdsr;
		}
	}


	/**
	 * A missing class is turned into NoClassDefFoundError, an unchecked error, so callers need no
	 * handler for it.
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

}
