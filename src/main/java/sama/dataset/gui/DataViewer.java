/*
 * DataViewer is an abstract AWT frame that builds its menu bar during construction by calling
 * overridable hooks. It then sends File menu commands through one listener to
 * processMenuActionEvent. PRINT, SAVE and QUIT go to printData through ActionThreadRunner, to
 * saveData, and to an optional quit handler. Printing asks the toolkit for a print job using
 * shared static properties, wraps the job with PrintJobWithMargin, and paints the frame into it.
 */
package sama.dataset.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import sama.gui.ActionThreadRunner;
import sama.gui.Awt;
import sama.gui.CloseWindowHandler;
import sama.gui.PrintJobWithMargin;
import sama.gui.ShadedFrame;
import sama.util.Debug;
import sama.util.DebugTimer;

/**
 * Component which displays a particular kind of data (e.g. spectrum,
 * scan, or dwi to name a few) is a DataViewer.
 *
 * Subclasses will probably want to override processMenuActionEvent
 * to deal with any additional menu items they may add.
 *
 */
abstract public class DataViewer extends ShadedFrame {
	protected ActionListener quitHandler;
	
	/**
	 * In the shown code this listener is attached only to the File menu, so subclasses that add
	 * other menus must attach it to those menus themselves.
	 */
	protected final ActionListener menuActionListener = new ActionListener() {
		public final void actionPerformed(ActionEvent evt) {
			DataViewer.this.processMenuActionEvent(evt);
		}
	};
	
	/**
	 * A single Properties object is shared by every viewer and passed to each getPrintJob call.
	 */
	protected static Properties printProperties = new Properties();
	
	
	public DataViewer(String title) {
		super(title);
		// The add-menu hooks run here, inside the base constructor, so subclass overrides execute
		// before the subclass's own field initializers.
		MenuBar mb = newMenuBar();
		setMenuBar(mb);
		addWindowListener(CloseWindowHandler.handler);
		setLayout(new BorderLayout());
	}
	
	/**
	 * setName ignores its argument and getName returns the title, so a viewer's name always
	 * follows its title.
	 */
	public void setTitle(String newName) {
		setName(newName);
		super.setTitle(newName);
	}
	
	public String getName() {
		return getTitle();
	}
	
	public void setName(String name) {
		// do nothing
	}
	
	public void setQuitHandler(ActionListener quitHandler) {
		this.quitHandler = quitHandler;
	}
	
	public void dispose() {
		DebugTimer.tPrintln("DISPOSE Data Viewer");
		super.dispose();
		removeAll();
	}
	
	public void printData() {
		PrintJob job;
		try {
			job = getToolkit().getPrintJob(this, getTitle(), printProperties);
		} catch (Throwable e) {
			Debug.printStackTrace(e);
			return;
		}
		// A null job means the print dialog was cancelled.
		if (job == null) {
			return;
		}
		try {
			printData(PrintJobWithMargin.fix(job));
		} catch (Throwable e) {
			Debug.printStackTrace(e);
		}
		Debug.println("Printing Complete: " + this);
		// The job is ended even when printData threw, because that catch only logs the error.
		job.end();
	}
	
	public void saveData() {
		// do nothing
	}
	
	protected void printData(PrintJob job) {
		printComponent(this, job);
	}
	
	protected static void printComponent(Component c, PrintJob job) {
		Debug.println("Printing : " + c);
		// Each getGraphics call begins a new page, and disposing the graphics finishes it.
		Graphics g = job.getGraphics();
		c.print(g); //printAll is smartly avoided
		g.dispose();
	}
	
	protected void addFileMenuItems(Menu fileMenu) {
	}
	
	protected void addEditMenu(MenuBar menuBar) {
	}
	
	protected void addHelpMenu(MenuBar menuBar) {
	}

	protected void addMenus(MenuBar menuBar) {
	}

	
	protected final MenuItem addSaveAsMenuItem(Menu fileMenu) {
		MenuItem mi;
		mi = new MenuItem("Save As...");
		mi.setActionCommand("SAVE");
		fileMenu.add(mi);
		return mi;
	}
	
	protected final MenuItem addPrintMenuItem(Menu fileMenu) {
		MenuItem mi;
		mi = new MenuItem("Print...");
		mi.setActionCommand("PRINT");
		fileMenu.add(mi);
		return mi;
	}
	
	protected void processMenuActionEvent(ActionEvent evt) {
		Object obj = evt.getSource();
		String cmd = evt.getActionCommand();
		if ("PRINT".equals(cmd)) {
			ActionThreadRunner.start(new Runnable() {
				public void run() {
					printData();
				}
			});
		} else if ("SAVE".equals(cmd)) {
			saveData();
		} else if ("QUIT".equals(cmd)) {
			// QUIT is ignored unless setQuitHandler supplied a listener.
			if (quitHandler != null) {
				quitHandler.actionPerformed(evt);
			}
		} else {
			Debug.println(obj);
			Debug.println(evt.getActionCommand());
		}
	}
	
	protected void finalize() throws Throwable {
		DebugTimer.tPrintln("FINALIZE Data Viewer");
		dispose();
		super.finalize();
	}

	
	private MenuBar newMenuBar() {
		MenuBar mb = new MenuBar();
		Menu m = new Menu("File");
		addFileMenuItems(m);
		// The Quit item, preceded by a "-" separator, appears only when Awt.hasSingleMenuBar
		// returns true.
		if (Awt.hasSingleMenuBar()) {
			m.add("-");
			MenuItem mi = new MenuItem("Quit");
			mi.setActionCommand("QUIT");
			m.add(mi);
		}
		m.addActionListener(menuActionListener);
		mb.add(m);
		addEditMenu(mb);
		addMenus(mb);
		addHelpMenu(mb);
		return mb;
	}
}
