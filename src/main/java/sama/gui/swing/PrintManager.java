package sama.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.BoxView;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import sama.gui.PrintJobWithMargin;
import sama.util.Debug;

@SuppressWarnings("deprecation")
public class PrintManager
{

	//######################################################################
	//##	IMPLEMENTATION
	//######################################################################

	/** Print or Page Setup actions */
	protected final Action printAction = new AbstractAction("Print...")
	{
		public void actionPerformed(ActionEvent evt)
		{
			printDocument();
		}
	};
	private final Action pageSetupAction = new AbstractAction("PageSetup...")
	{
		public void actionPerformed(ActionEvent evt)
		{
			pageSetup();
		}
	};

	/** The document described in the PrintableDocument interface */
	private PrintableDocument doc;

	/** Whether the page setup action is available. */
	private static boolean pageSetupAvailable = false;

	/** Property for the print job. */
	protected static Properties printProperties = new Properties();

	private static final boolean DEBUG = false;
    
	/** Conversion unit from point to inch */
    private static final int INCH = 72;

    /** Conversion unit from point to centimeter */
    private static final double CM_PER_INCH = 2.53929867;
    /**
     * Points per centimeter, equal to INCH / CM_PER_INCH.
     */
    private static final double CM = 28.35428571307053;

    //These are the dimensions of ISO216 paper standard (A4)
    private static final double A4_WIDTH  = 595.4399999744811;
    /**
     * 21 cm x 29.7 cm multiplied by CM.
     */
    private static final double A4_HEIGHT = 842.1222856781948;


	//######################################################################
	//##	CONSTRUCTORS
	//######################################################################

	public PrintManager(PrintableDocument doc)
	{
		if (doc == null)
		{
			throw new IllegalArgumentException
				("Printable Manager requires a PrintableDocument class");
		}
		// printDocument chooses the print path by which of these two interfaces doc implements.
		if (!(doc instanceof PrintableDocument.Java1) &&
			!(doc instanceof PrintableDocument.Java2))
		{
			throw new IllegalArgumentException
				("Printable Manager requires a Java1 or Java2 " +
				 "PrintableDocument class");
		}
		this.doc = doc;
		// Page setup stays disabled while pageSetupAvailable is false.
		pageSetupAction.setEnabled(pageSetupAvailable);
	}

	/** Returns the page setup action. */
	public Action getPageSetupAction()
	{
		return pageSetupAction;
	}

	public Action getPrintAction()
	{
		return printAction;
	}

	/** Add menu items for the page setup and print actions. */
	public void addPrintMenuItems(JMenu fileMenu)
	{
		fileMenu.add(getPageSetupAction());
		fileMenu.add(getPrintAction());
	}

    /**
     * Enables or disables the print and pageSetup actions
     */
	public void setPrintEnabled(boolean enabled)
	{
		// Page setup is enabled only when printing is enabled and page setup is available.
		pageSetupAction.setEnabled(enabled && pageSetupAvailable);
		printAction.setEnabled(enabled);
	}

	/** Add disabled placeholder menu items for page setup and print. */
	public static void addDummyPrintMenuItems(JMenu fileMenu)
	{
		JMenuItem mi;
		mi = new JMenuItem("Page Setup...");
		mi.setEnabled(false);
		fileMenu.add(mi);
		mi = new JMenuItem("Print...");
		mi.setEnabled(false);
		fileMenu.add(mi);
	}

	//######################################################################
	//##	STATIC PRINT
	//######################################################################	

	/**
	 * This is a static utility function to print any component that is
	 * displayed on the screen.
	 */
	public static void printComponent(PrintJob job, Component c)
	{
		Debug.println("Printing : " + c);
		Graphics pg = job.getGraphics();
		Dimension d = job.getPageDimension();

		//Force something sensible
		boolean landscape = (d.width > d.height);
		if (landscape)
		{
			int w = d.width;
			d.width  = d.height;
			d.height = w;
		}
		
		//Create a page format standard A4
		PageFormat pageFormat = new A4PageFormat();
		
		//Center the print area
		int mx = Math.max( (int)((pageFormat.getWidth()  - d.width )/2.0), 0 );
		int my = Math.max( (int)((pageFormat.getHeight() - d.height)/2.0), 0 );
		
		Paper paper = pageFormat.getPaper();
		paper.setImageableArea(mx, my, d.width, d.height);
		pageFormat.setPaper(paper);

		//Make sure it looks like landscape if we try so
		if (landscape)
		{
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
		}
		
		//Move origin to start printing within the capable produce area
		pg.translate((int)pageFormat.getImageableX(),
					 (int)pageFormat.getImageableY());

		//Limits all the printing that happens outside the defined area
		int wPage = (int)pageFormat.getImageableWidth();
		int hPage = (int)pageFormat.getImageableHeight();
		pg.setClip(0, 0, wPage, hPage);

		c.print(pg);
		// Disposing the page graphics finishes the page.
		pg.dispose();
	}
	

	/**
	 * @see #printPageableDocument
	 */
	public static void printJTable(PrintJob job, JTable table)
	{
		printPageableDocument(job, new JTablePageable(new A4PageFormat(), table));
	}
	
	/**
	 * @see #printPageableDocument
	 */
	public static void printJTextComponent(PrintJob job, JTextComponent textComponent)
	{
		printPageableDocument(job, new JTextComponentPageable(new A4PageFormat(), textComponent));
	}
	
	/**
	 * @see #printPageableDocument
	 */
	public static void printPrintableDocument(PrintJob job, Printable printable)
	{
		printPageableDocument(job, new OpenBook(new A4PageFormat(), printable));
	}
	
	/**
	 * This is a static utility function to print any document that implements
	 * the 'java.awt.print.Pageable' interface.
	 */
	public static void printPageableDocument(PrintJob job, Pageable pageable)
	{
		Graphics pg = job.getGraphics();
		Dimension d = job.getPageDimension();

		//Force something sensible
		boolean landscape = (d.width > d.height);
		if (landscape)
		{
			int w = d.width;
			d.width  = d.height;
			d.height = w;
		}

		//Get the page format of the first page
		PageFormat pageFormat = pageable.getPageFormat(0);

		//Center the print area
		int mx = Math.max( (int)((pageFormat.getWidth()  - d.width )/2.0), 0 );
		int my = Math.max( (int)((pageFormat.getHeight() - d.height)/2.0), 0 );
		
		Paper paper = pageFormat.getPaper();
		paper.setImageableArea(mx, my, d.width, d.height);
		pageFormat.setPaper(paper);

		//Make sure it looks like landscape if we try so
		if (landscape)
		{
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
		}

		//Number of pages
		int pageCount = pageable.getNumberOfPages();
		
		try
		{
			boolean bContinue = true;
			// With an unknown count the loop runs until the Printable
			// stops returning PAGE_EXISTS. The count is read again after every page because
			// JTablePageable.print recomputes it from the printer's font metrics.
			for (int pageIndex=0; (pageIndex<pageCount || pageCount==Pageable.UNKNOWN_NUMBER_OF_PAGES) &&
								  bContinue; pageCount=pageable.getNumberOfPages(), pageIndex++)
			{
				//Get a fresh graphics for every page
				if (pg == null)
				{
					pg = job.getGraphics();
				}

				//Print the requested part.
				Printable printable = pageable.getPrintable(pageIndex);
				int status = printable.print(pg, pageFormat, pageIndex);
				bContinue = (status == Printable.PAGE_EXISTS);
				
				//A printed page is finished by disposing its graphics
				if (bContinue)
				{
					pg.dispose();
					// Forces a new graphics, and so a new page, from the job on the next pass.
					pg = null;
				}
			}
		}
		catch (PrinterException pe)
		{
			Debug.printStackTrace(pe);
		}
		finally
		{
			if (pg != null)
			{
				pg.dispose();
			}
		}
	}


	//######################################################################
	//##	INSTANCE METHODS
	//######################################################################	

	protected void printDocument()
	{
		if (doc instanceof PrintableDocument.Java1)
		{
			printDocumentJava1((PrintableDocument.Java1)doc);
		}
		else
		{
			printDocumentJava2((PrintableDocument.Java2)doc);
		}
	}

	protected static void pageSetup()
	{
	}

	private static void printDocumentJava1(PrintableDocument.Java1 doc)
	{
		Frame w = doc.getDocumentFrameForPrintJob();
		PrintJob job;
		try
		{
			job = Toolkit.getDefaultToolkit().getPrintJob
				(w, doc.getPrintJobTitle(), printProperties);
		}
		catch (Throwable t)
		{
			Debug.printStackTrace(t);
			return;
		}
		// getPrintJob returns null when the user cancels the print dialog.
		if (job == null)
		{
			//user cancel, ignore.
			return;
		}
		try
		{
			doc.printDocument(PrintJobWithMargin.fix(job));
		}
		catch (Throwable t)
		{
			Debug.printStackTrace(t);
		}
		// Reached even when printDocument throws, so the job is always ended once it was obtained.
		job.end();
	}

	private static void printDocumentJava2(PrintableDocument.Java2 doc)
	{
		
		
		
	}

	//######################################################################
	//##	INNER CLASSES
	//######################################################################	

	public interface PrintableDocument
	{
		public interface Java1 extends PrintableDocument
		{
			/** The actual printing driver, must call this with the actual
				PrintJob */
			void printDocument(PrintJob job);

			/** The title of the printed job */
			String getPrintJobTitle();

			/** This is used to calculate the parent window where the
				PrintJob is displayed. */
			Frame getDocumentFrameForPrintJob();
		}

		public interface Java2 extends PrintableDocument
		{
			void printDocument(PrinterJob job);
		}
	}
	
    private static class A4PageFormat extends PageFormat
    {
    	A4PageFormat()
    	{
			super();
			Paper a4Paper = new Paper();
			a4Paper.setSize(A4_WIDTH, A4_HEIGHT);
			a4Paper.setImageableArea(0, 0, A4_WIDTH, A4_HEIGHT);
			setPaper(a4Paper);
    	}
    }

    private static class OpenBook implements Pageable
    {
		private PageFormat	mFormat;
		private Printable	mPainter;

		/**
		 * Constructs a new OpenBook.
		 * @param pf	 the PageFormat used for every page
		 * @param pr 	 the Printable instance to use when calculating pages
		 */
		OpenBook(PageFormat pf,  Printable pr)
		{
			mFormat = pf;
			mPainter = pr;
		}

		/**
		 * The number of pages in the document. For printable document you
		 * must return -1.
		 */
		public int getNumberOfPages()
		{
			// Printing stops when the Printable returns NO_SUCH_PAGE.
			return Pageable.UNKNOWN_NUMBER_OF_PAGES;
		}

		/**
		 * Return the PageFormat of the page specified by 'pageIndex'.
		 */
		public PageFormat getPageFormat(int pageIndex)
		{
			return mFormat;
		}

		/**
		 * Return the Printable instance responsible for rendering the page specified
		 * by 'pageIndex'.
		 */
		public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
		{
			// There is only one Printable for us.
			return mPainter;
		}

    }

	/**
	 * Convenient wrapper class to implement Printable and
	 * Pageable interface for a JTable
	 */
	private static class JTablePageable implements Pageable, Printable
	{
		private PageFormat	mFormat;
		private JTable	m_table;
		int m_maxNumPage = -1;

		JTablePageable(PageFormat pageFormat, JTable table)
		{
			mFormat = pageFormat;
			m_table = table;

			int hPage = (int)pageFormat.getImageableHeight();

			Font headerFont = new Font(m_table.getFont().getName(), Font.BOLD, m_table.getFont().getSize());
			FontMetrics hFm = table.getFontMetrics(headerFont);
			int header = hFm.getAscent();

			Font tableFont = m_table.getFont();
			FontMetrics tFm = table.getFontMetrics(tableFont);
			int th = tFm.getHeight();
			// Rows are never taken as shorter than 10 points.
			int rowH = Math.max((int)(1.0*th), 10);
			// One row is held back from each page. For example, hPage 842, header ascent 12 and
			// rowH 15 give 830/15 - 1 = 54 rows, so 120 rows need ceil(120/54) = 3 pages. An empty
			// table still gets one page.
			int rowPerPage = (hPage-header)/rowH - 1;

			m_maxNumPage = Math.max((int)Math.ceil((double)m_table.getRowCount()/rowPerPage),1);
		}

		/**
		 * The number of pages in the document.
		 */
		public int getNumberOfPages()
		{
			return m_maxNumPage;
		}

		/**
		 * Return the PageFormat of the page specified by 'pageIndex'.
		 */
		public PageFormat getPageFormat(int pageIndex)
		{
			return mFormat;
		}

		/**
		 * Return the Printable instance responsible for rendering the page specified
		 * by 'pageIndex'.
		 */
		public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
		{
			return this;
		}

		public int print(Graphics pg, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
			// A non-positive page count disables this bound.
			if (m_maxNumPage>0 && pageIndex>=m_maxNumPage)
			{
				return (Printable.NO_SUCH_PAGE);
			}

			//Move origin to start printing within the capable produce area
			pg.translate((int)pageFormat.getImageableX(),
						 (int)pageFormat.getImageableY());

			//Limits all the printing that happens outside the defined area
			int wPage = 0, hPage = 0;
			if (pageFormat.getOrientation() == PageFormat.PORTRAIT)
			{
				wPage = (int)pageFormat.getImageableWidth();
				hPage = (int)pageFormat.getImageableHeight();
			}
			else
			{
				wPage = (int)pageFormat.getImageableWidth();
				//For landscape the usable width is widened by half
				wPage = wPage + wPage / 2;
				hPage = (int)pageFormat.getImageableHeight();

				pg.setClip(0, 0, wPage, hPage);
			}

			Font headerFont = new Font(m_table.getFont().getName(), Font.BOLD, m_table.getFont().getSize());
			FontMetrics hFm = pg.getFontMetrics(headerFont);
			int header = hFm.getAscent();

			Font tableFont = m_table.getFont();
			FontMetrics tFm = pg.getFontMetrics(tableFont);
			int th = tFm.getHeight();
			int rowH = Math.max((int)(1.0*th), 10);
			int rowPerPage = (hPage-header)/rowH - 1;

			// Recomputed with the printer graphics' metrics, which can differ from the screen
			// estimate made in the constructor.
			m_maxNumPage = Math.max((int)Math.ceil((double)m_table.getRowCount()/rowPerPage),1);



			int y = 0;

			Font titleFont = new Font(m_table.getFont().getName(), Font.PLAIN, m_table.getFont().getSize()+2);
			pg.setFont(titleFont);
			pg.setColor(Color.black);
	
			pg.setFont(headerFont);
			
			TableColumnModel colModel = m_table.getColumnModel();
			int nColumns = colModel.getColumnCount();
			int x[] = new int[nColumns];
			x[0] = 0;
			y += header;
			int i;
			for (i=0; i<nColumns; i++)
			{
				TableColumn tk = colModel.getColumn(i);
				int width = tk.getWidth();
				// Columns stop at the first one that would run past wPage. The reduced nColumns
				// also limits the cell loop below.
				if (x[i] + width > wPage)
				{
					nColumns = i;
					break;
				}
				if (i+1<nColumns)
					x[i + 1] = x[i] + width;
				// Header text is the column identifier, which must be a String.
				String title = (String)tk.getIdentifier();
				pg.drawString(title, x[i], y);
			}
			
			pg.setFont(tableFont);
	
			TableModel tblModel = m_table.getModel();
			// Page 2 with 54 rows per page covers rows 108 up to, but not including, min(rowCount,
			// 162).
			int iniRow = pageIndex * rowPerPage;
			int endRow = Math.min(m_table.getRowCount() , iniRow + rowPerPage);
	
			for (int nRow = iniRow; nRow<endRow; nRow++)
			{
				y += th;
				for (i = 0; i<nColumns; i++)
				{
					// Maps the view column to its model column, so columns print in their
					// on-screen order.
					int col = m_table.getColumnModel().getColumn(i).getModelIndex();
					Object obj = tblModel.getValueAt(nRow, col);
					// A null cell is left blank.
					if (obj == null)
						continue;
					String str = obj.toString();
					pg.drawString(str, x[i], y);
				}
			}
			
			System.gc();
			return Printable.PAGE_EXISTS;
		}
	}

	/**
	 * Convenient wrapper class to implement Printable and
	 * Pageable interface for a JTextComponent
	 */
	private static class JTextComponentPageable extends BoxView implements Pageable, Printable
	{
		private PageFormat	mFormat;
		private Document m_doc;
		int m_maxNumPage = -1;
		protected int m_firstOnPage = 0;
		protected int m_pageOffset = 0;
		
		JTextComponentPageable(PageFormat pageFormat, JTextComponent textComponent)
		{
			super(textComponent.getDocument().getDefaultRootElement(), View.Y_AXIS);
			mFormat = pageFormat;
			m_doc = textComponent.getDocument();

			int wPage = (int)pageFormat.getImageableWidth();
			int hPage = (int)pageFormat.getImageableHeight();
			
			View root = textComponent.getUI().getRootView(textComponent);
			// Attaching to the component's root view supplies the view factory that this box needs
			// for its child views.
			setParent(root);
			// Lays the text out at 90% of the imageable width. This must happen before the
			// preferred span and the child offsets are read.
			setSize((int)(wPage * 0.90) , hPage);
			
			// Adding 0.99 rounds the page count up. For example, a preferred height of 2000 with
			// hPage 800 gives 2000/784 + 0.99 = 3.54, which is 3 pages. An empty document gives 0
			// pages and prints nothing.
			m_maxNumPage = (int)(0.99+getPreferredSpan(View.Y_AXIS)/(hPage * 0.98)); 
		}

		/**
		 * The number of pages in the document.
		 */
		public int getNumberOfPages()
		{
			return m_maxNumPage;
		}

		/**
		 * Return the PageFormat of the page specified by 'pageIndex'.
		 */
		public PageFormat getPageFormat(int pageIndex)
		{
			return mFormat;
		}

		/**
		 * Return the Printable instance responsible for rendering the page specified
		 * by 'pageIndex'.
		 */
		public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
		{
			return this;
		}

		public int print(Graphics pg, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
			if (m_maxNumPage>0 && pageIndex>=m_maxNumPage)
			{
				return (Printable.NO_SUCH_PAGE);
			}

			//Move origin to start printing within the capable produce area
			pg.translate((int)pageFormat.getImageableX(),
						 (int)pageFormat.getImageableY());

			//Limits all the printing that happens outside the defined area
			int wPage = (int)pageFormat.getImageableWidth();
			int hPage = (int)pageFormat.getImageableHeight();
			pg.setClip(0, 0, wPage, hPage);

			{
				boolean bContinue = paintPage(pg, hPage, pageIndex);
				
				System.gc();
				if (bContinue)
				{
					return (Printable.PAGE_EXISTS);
				}
				else
				{
					return (Printable.NO_SUCH_PAGE);
				}
			}
		}
		
		/**
		 * Pages must be printed in order, starting from page 0 on a fresh instance. m_firstOnPage
		 * and m_pageOffset carry over from one call to the next, and pageIndex is not read here.
		 * Returns false only once every child view has been passed.
		 */
		public boolean paintPage(Graphics g, int hPage, int pageIndex)
		{
			if (m_firstOnPage >= getViewCount())
				return false;
			
			int yMax = m_pageOffset + hPage;
			Rectangle rc = new Rectangle();
			// Each page advances by 98% of its height, so the last 2% of one page is repeated at
			// the top of the next. For example, with hPage 800 the next offset is m_pageOffset +
			// 784.
			int nextPageOffset = m_pageOffset + (int)(hPage*0.98);

			for (int k = m_firstOnPage; k < getViewCount(); k++)
			{
				rc.x = getOffset(X_AXIS, k);
				rc.y = getOffset(Y_AXIS, k);
				rc.width = getSpan(X_AXIS, k);
				rc.height = getSpan(Y_AXIS, k);

				// Children wholly above the current offset are skipped and remembered for later
				// pages. The last child is never skipped this way.
				if (rc.y+rc.height<m_pageOffset && k < getViewCount()-1)
				{
					m_firstOnPage = k + 1;
					continue;
				}

				// A child that starts below the page, or a short child (under a fifth of the page)
				// that would cross the bottom, begins the next page. Taller children are painted
				// cut off by the clip and continue on the next page through the offset.
				if (rc.y>yMax  || (rc.y+rc.height>yMax && rc.height<hPage/5))
				{
					nextPageOffset = rc.y;
					break;
				}

				// Converts document coordinates to page coordinates.
				rc.y -= m_pageOffset;

				paintChild(g, rc, k);
			}

			m_pageOffset = nextPageOffset;
			return true;
		}
	}
	
}
