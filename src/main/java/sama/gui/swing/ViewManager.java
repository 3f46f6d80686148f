package sama.gui.swing;

import java.awt.Component;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sama.util.Debug;

/**
 * A class to manage views and the windows that contain them.  A view is a 
 * component that is used to display data.  A single window can contain
 * multiple views.
 */
public class ViewManager 
{
    /*------------------- Protected Inner Class Declarations -----------------*/

    public static abstract class ViewModel implements Observer
    {
        /**
         * The default ignores notifications. Subclasses override it to react when their view is
         * closed.
         */
        public void update(Observable o, Object arg) { }
    }

    public static class View extends Observable
    {
        private String       viewName;
        private ViewGroup    viewGroup;
        private ViewModel    model;
            
        public View(ViewGroup viewGroup, ViewModel model)
        {
            this.viewGroup = viewGroup;
            this.model     = model;
                
            addObserver(model);
                
            // The index is claimed before the name is built, so a second view of a single-view
            // group fails here. Views of multi-view groups are named "<group> <n>", for example
            // "Plot 1", "Plot 2".
            int index = viewGroup.nextIndex();
            if (viewGroup.allowMultipleViews())
                viewName = viewGroup.getName() + " " + index;
            else
                 viewName = viewGroup.getName();
        }

        public void notifyObservers()
        {
            // Observable.notifyObservers does nothing unless the changed flag is set. Setting it
            // here makes every call reach the model.
            super.setChanged();
            super.notifyObservers();
        }

        public ViewGroup getGroup()
        {
            return viewGroup;
        }

        public String getName()
        {
            return viewName;            
        }
            
        public ViewModel getModel()
        { 
            return model;
        }

        public boolean canPrint() { return viewGroup.canPrint(); }
        public boolean canSave() { return viewGroup.canSave(); }
        public void    print(PrintJob pJob, Component viewC) 
	{
	    viewGroup.print(pJob, viewC, model);
	}
        public void save(Component viewC) { viewGroup.save(viewC, model); }
        public JMenu createOptionsMenu() 
	{
	    return viewGroup.createOptionsMenu(model);
	}
    }

    /**
     * A View Group is responsible for creating and initializing views.  
     * The view group is also responsible for returning the default name for 
     * the view, deciding if multiple views are allowed and saving, printing,
     * and creating any options menu.
     */
    public static abstract class ViewGroup
    {
        private String  viewName;
        private int     index = 0;
        private boolean multipleViews;
        private boolean available = true;
        private boolean enabled   = true;

        /**
         * Create a new view group with the given view name.
         */
        public ViewGroup(String viewName, boolean multipleViews)
        {
            this.viewName = viewName;
            this.multipleViews = multipleViews;
        }

        /**
         * Instantiate, initialize, and return a new view.
         */
        protected abstract View newView() throws IOException;

        /**
         * Create the actual view component for the specified view.
         */
        protected abstract JComponent createViewPane(View v);

         /**
         * Return the view name for this view.
         */
        public String getName() { return viewName; }

        /**
         * Return whether or not this view (menu item) is available or not.
         */
        public boolean isAvailable() { return available; }
        public void setAvailable(boolean flag) { available = flag; }
        
        /**
         * Return whether or not this view (menu item) is enabled or not.
         */
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean flag) { enabled = flag; }
	
        /**
         * Return whether or not this view group allows multiple views of it 
         * to exist at the same time or if only one view is allowed.
         */
        public boolean allowMultipleViews() { return multipleViews; }
       
        /**
         * Return whether or not this type of view can be closed.
         */
        public boolean canCloseView() { return true; }

        /**
         * Return whether or not this view can be printed / saved.
         */
        public boolean canPrint() { return false; }
        public boolean canSave() { return false; }

        /**
         * Print the view component associated with the view model.
         */
        public void print(PrintJob pJob, Component viewC, Object model) { }

        /**
         * Save the view component associated with the view model.
         */
        public void save(Component viewC, Object model) { }

        /**
         * Called by this ViewGroup to get the index of the next view to
         * be created.  Throws if only one view is allowed and one has
         * already been created.
         */
       protected int nextIndex()
       { 
           // Indices start at 1 because of the pre-increment. A single-view group may be asked
           // only once. The second call throws, even after its first view has been closed, because
           // index is never reset.
           if (!multipleViews && (index != 0)) 
	   { throw (new RuntimeException("Only one " + viewName + 
					 " can be created")); }
           return ++index; 
       }
        
        /**
         * Returns the "option" menu associated with the given view model.
         * The returned menu can also be null.
         */
        public JMenu createOptionsMenu(Object model)
        {
            return null;
        }
    }

    /*------------------------ Protected Data Members ------------------------*/

    private ViewGroup    viewGroups[];
    
    /** Collection of all the views managed by this ViewManager. */
    private Vector         views           = new Vector();

    /** The collection of windows being managed by this ViewManager. */
    private Vector         viewWindows     = new Vector();

    /** A listener for creating and closing views. */
    private ActionListener newViewListener = new NewViewListener();
    

    /*-------------------------------- Methods -------------------------------*/

    /**
     * Create a new view manager with the given view groups.
     */
    public ViewManager(ViewGroup viewGroups[])
    { 
        this.viewGroups = viewGroups; 
    }

    /**
     * Return an enumeration of all the views in the specified view group.
     */
    public Enumeration getViews(ViewGroup vg)
    { 
        return new ViewEnumeration(vg);
    }

    /**
     * Add a new view to this view manager and to every managed window.
     */
    public void addView(View v)
    {
        ViewGroup vg = v.getGroup();

        views.addElement(v);
        Enumeration e = viewWindows.elements();
        while (e.hasMoreElements())
	{
	    WindowComponents vc = (WindowComponents) e.nextElement();
	    vc.addView(v);
	}
    }

   /**
    * Remove all views from the application including the initial views.
    */
    public void removeAllViews()
    {
	Iterator iterView = new Vector(views).iterator();

	try
	{
	    while (iterView.hasNext())
	    {
		removeView((View) iterView.next());
	    }
	}
	catch (ConcurrentModificationException e) 
        { }
    }
     
    /**
     * Remove the given view from this view manager and from every managed
     * window.
     */
    public void removeView(View v)
    {
	// First, send the view a message indicating that it has been closed.
	v.notifyObservers();

	// Check if the group that created this view will allow it to be closed.
	ViewGroup vg = v.getGroup();
	// Observers have already been notified above, even if the group then refuses the close and the
	// view stays.
	if (!vg.canCloseView()) { return; }
     
	views.removeElement(v);
	Enumeration e = viewWindows.elements();
	while (e.hasMoreElements())
	{
	    WindowComponents vc = (WindowComponents) e.nextElement();
	    vc.removeView(v);
	}
    }
  
    /**
     * Show the given view to the user by making its tab the displayed tab
     * in the frontmost window.  If there is no frontmost window nothing
     * happens.
     */
    public void showView(View v)
    {
        // Find the frontmost tabbedPane (that belongs to viewManager)
        Enumeration e = viewWindows.elements();
        JTabbedPane tabbedPane = null;
        while (e.hasMoreElements())
        {
            WindowComponents vc = (WindowComponents) e.nextElement();
            // A window counts as frontmost when one of its components owns the focus.
            if (vc.w.getFocusOwner() != null)
            {
                tabbedPane = vc.tabbedPane;
                break;
            }
        }
        if (tabbedPane == null) { return; }

        // Select the correct tab in the tabbed pane.
        String viewName = v.getName();
        int i = tabbedPane.indexOfTab(viewName);
        tabbedPane.setSelectedIndex(i);
    }

    /**
     * Return the selected view in the frontmost application window.
     */
    public View getFrontmostView()
    {
        Enumeration e = viewWindows.elements();
        WindowComponents vc = null;
        while (e.hasMoreElements())
        {
            WindowComponents wc = (WindowComponents) e.nextElement();
            if (wc.w.getFocusOwner() != null)
            {
                vc = wc;
                break;
            }
        }
        
        return (vc == null) ? null : vc.getSelectedView();
    }

    /**
     * Return the selected view in the given window.
     */
    public View getSelectedView(Window w)
    {
        Enumeration e = viewWindows.elements();
        WindowComponents vc = null;
        while (e.hasMoreElements())
        {
            WindowComponents wc = (WindowComponents) e.nextElement();
            if (wc.w == w)
            {
                vc = wc;
                break;
            }
        }
        
        return (vc == null) ? null : vc.getSelectedView();
    }
        
    /**
     * Return the view component for a given view in an application window.
     */
    public Component getViewComponent(View v, Window w)
    {
        Enumeration e = viewWindows.elements();
        WindowComponents vc = null;
        while (e.hasMoreElements())
        {
            vc = (WindowComponents) e.nextElement();
            if (vc.w == w)
                break;
        }
        
        return (vc == null) ? null : vc.getViewComponent(v);
    }
       
 
    /*--------------------------- New Window Creation --------------------------*/

    /**
     * Inner class to handle callbacks when new views are created and deleted.
     */
    private class NewViewListener implements ActionListener
    {
        NewViewListener() { super(); }

        public void actionPerformed(ActionEvent evt)
        {
            String actionCommand = evt.getActionCommand();
            if (actionCommand.startsWith("New "))
            {
                // "New " is 4 characters, so "New Plot" gives "Plot". Every group with that name
                // is created, not only the first.
                String viewName = actionCommand.substring(4);
                for (int i = 0; i < viewGroups.length; i++)
                {
                    if (viewGroups[i].getName().equals(viewName))
                    { 
                        createAndAddNewView(viewGroups[i]);
                    }
                }
            }
            else if(actionCommand.startsWith("Close "))
            {
                // "Close " is 6 characters, so "Close Plot 2" gives "Plot 2". The name is compared
                // against view names, which include any index.
                String viewName = actionCommand.substring(6);
                for (int i = 0; i < views.size(); i++)
                {
                    if (((View) views.elementAt(i)).getName().equals(viewName))
                    {
                        View v = (View) views.elementAt(i);
                        removeView(v);
                    }
                }
            }
            else
                Debug.println("Unknown Menu Item:" + evt);
        }
    }

        
    /**
     * Display this views menu bar and panes to the user.
     */
    public WindowComponents newWindow(Window w, JMenu viewMenu, 
				      JTabbedPane tabbedPane)
    {
        return new WindowComponents(w, viewMenu, tabbedPane);
    }

    /**
     * Create and add a new view from the given view group to the manager.
     * Starts a lazy swing worker to do the creation.
     */
    protected void createAndAddNewView(ViewGroup vg)
    {
	new OpenViewAgent(this, vg);
    }
    
    /**
     * A lazy swing worker to create a new view from a view group and add
     * it to the view manager.
     */
    public static class OpenViewAgent extends LazySwingWorker
    {
	ViewManager vm;
	ViewGroup   vg;

	public OpenViewAgent(ViewManager vm, ViewGroup vg)
	{
	    super();

	    this.vm = vm;
	    this.vg = vg;

	    // The worker starts as soon as it is constructed. The constructor is the only entry point,
	    // and createAndAddNewView does not keep the agent.
	    this.start();
	}

	/**
	 * Create the new view from the view group.
	 */
	public Object construct()
	{
	    try
	    {
		// An IOException is returned as the result rather than thrown, so that finished can tell
		// it apart from a view. Other exceptions are not caught here.
		return vg.newView();
	    }
	    catch (IOException e)
	    {
		// Worker finished in error.
		return e;
	    }
	}

	/**
	 * Now that the worker is finished add the new view, or display the
	 * error that occurred.
	 */
	public void finished()
	{
	    Object obj = this.getValue();
	    // Any result that is not an IOException is treated as a View.
	    if (obj instanceof IOException)
		displayErrorMessage((IOException) obj);
	    else
		vm.addView((View) obj);
	}

	/**
	 * Display an informative error message.
	 */
	private void displayErrorMessage(IOException e)
	{
	    sama.util.Debug.printStackTrace(e);
	    String errorString = e.getMessage();
	    if (errorString == null)
		errorString = "";
	    // Looks for a message of the form "...:\n  <exception class>: <text>". pos1 is the first
	    // colon after the class name. The substring between them holds the class name and selects
	    // the dialog. For "x:\n  java.io.FileNotFoundException: a.dat", errorMessage is " a.dat".
	    int pos = errorString.indexOf(":\n  ");
	    if (pos != -1)
	    {
		int pos1 = errorString.indexOf(":", pos+2);
		if (pos1 != -1)
		{
		    String originalExceptionClass = errorString.substring(pos, pos1);
		    String errorMessage = errorString.substring(pos1+1, errorString.length());
		    if (originalExceptionClass.indexOf("ParserException") != -1)
		    {
			JOptionPane.showMessageDialog
			    (null, 
			     "An error occurred reading the level0 script " +
			     "file for this data set:\n" +
			     errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
		    }
		    else if (originalExceptionClass.
			     indexOf("FileNotFoundException") != -1)
		    {
			JOptionPane.showMessageDialog
			    (null, 
			     "There is no level0 script file for this data " +
			     "set:\n" +
			     errorMessage, "Warning", 
                             JOptionPane.WARNING_MESSAGE);
		    }
		    else
		    {
			JOptionPane.showMessageDialog
			    (null, "An error occurred reading the data set " + 
			     "record.\n" + e.getMessage(), "Error", 
			     JOptionPane.ERROR_MESSAGE);
		    }
		}
		else
		    displayGenericError(e);
	    }
	    else
		displayGenericError(e);
	}

	/**
	 * Display a general error message for the given exception.
	 */
	private void displayGenericError(IOException e)
	{
	    JOptionPane.showMessageDialog
		(null, "An error occurred reading the data set " +
		 "record.\n" + e.getMessage(), "Error",
		 JOptionPane.ERROR_MESSAGE);
	}
    }

    /*----------------- Private Methods -----------------*/

    private static String stripTrailingIndex(String s)
    {
        int i = s.length() - 1; 
        while (i > 0)
        {
            char c = s.charAt(i);
            if (c != ' ' && !Character.isDigit(c))
                break;
            i--;
        }

        return s.substring(0, i + 1);
    }

    /**
     * Private class to enumerate the views that belong to a view group.
     */
    private final class ViewEnumeration implements Enumeration
    {
        /*-------------------------- Protected Data Members ----------------------*/

        protected ViewGroup vg;
        private   View      nextElement = null;
        private   int       index       = 0;
        
        /*-------------------------------- Methods -------------------------------*/
        
        public ViewEnumeration(ViewGroup vg) 
        { 
            this.vg = vg;
        }
        
        public boolean hasMoreElements() 
        {
            return (getNext() != null);
        }
        
        public Object nextElement() 
        {
            return nextView();
        }
        
        public View nextView() 
        { 
            View next = getNext();
            nextElement = null;
            return next;
        }

        /**
         * Looks ahead to the next view of this group and caches it in nextElement. Repeated
         * hasMoreElements calls therefore do not skip views, and nextView clears the cache. The
         * scan reads the live views Vector by index, and groups are compared by identity.
         */
        private View getNext()
        {
            if (nextElement != null)
                return nextElement;
            
            View next;
            while (true)
            {
                if (index >= views.size())
                    return null;
                
                next = (View) views.elementAt(index++);
                if (next.getGroup() != vg)
                    continue;

                nextElement = next;
                break;
            }

            return next;
        }
    }
    
   
    
    /*------------------- Protected Inner Class Declarations -----------------*/

    //
    // When a window is created with a view manager a complete set of 
    // components for a single window's views is created.
    //
    public class WindowComponents implements ActionListener, ChangeListener
    {
        /*------------------------ Protected Data Members ----------------------*/

        protected Window      w;
        protected View        selectedView;
        protected JMenu       viewMenu;
        protected JTabbedPane tabbedPane;
        protected ButtonGroup bg;
        protected JMenuItem   selectedItem    = null;
        protected JMenuItem   closeViewMenuItem;
        protected JMenu       optionViewMenu;
                
        /*------------------------------ Methods -------------------------------*/
    
        protected WindowComponents(Window w, JMenu viewMenu, 
				   JTabbedPane tabbedPane)
        {
            this(w, viewMenu, tabbedPane, new ButtonGroup());
        }

        protected WindowComponents(Window w, JMenu viewMenu, 
				   JTabbedPane tabbedPane, ButtonGroup bg)
        {
            this.closeViewMenuItem = new JMenuItem("Close View");
            this.w      = w;
            this.viewMenu = viewMenu;
            this.tabbedPane = tabbedPane;
            this.bg    = bg;
            
            // Add New Items
            for (int i = 0; i < viewGroups.length; i++)
            {
                ViewGroup vg = viewGroups[i];
                // A "New" item exists only for available multi-view groups. Availability and
                // enablement are read once, when the window is built, so later changes do not
                // affect existing windows' menus.
                if (vg.allowMultipleViews() && vg.isAvailable())
                {
                    JMenuItem mi = new JMenuItem("New " + vg.getName());
                    mi.addActionListener(newViewListener);
                    mi.setEnabled(vg.isEnabled());
                    viewMenu.add(mi);
                }
            }
            
            // Add panes for the existing views
            for (int i = 0; i < views.size(); i++)
            {
                View v = (View) views.elementAt(i);
                String tabName = v.getName();
                tabbedPane.addTab(tabName, v.getGroup().createViewPane(v));
            }
        
            // Add menu items for the existing panes
            viewMenu.addSeparator();
            // Check box items are built from the tab titles just added, so each item's text equals
            // its tab title. actionPerformed and updateSelected match on that text.
            for (int i = 0; i < tabbedPane.getTabCount(); i++)
            {
                String tabName = tabbedPane.getTitleAt(i);
                JMenuItem mi = new JCheckBoxMenuItem(tabName);
                mi.addActionListener(this);
                bg.add(mi);
                viewMenu.add(mi);
            }
        
            // Add Option and Close 
            viewMenu.addSeparator();
            if (optionViewMenu != null)
            {
                viewMenu.add(optionViewMenu);
                viewMenu.addSeparator();
            }
            
            JMenuItem mi = closeViewMenuItem;
            mi.addActionListener(newViewListener);
            mi.setEnabled(false);
            viewMenu.add(mi);
                        
            viewWindows.addElement(this);
            // The entry is removed only on windowClosed, which is fired once the window is
            // disposed. Until then the window keeps receiving views.
            w.addWindowListener(new WindowAdapter()
                {
                    public void windowClosed(WindowEvent evt)
                    {
                        viewWindows.removeElement(WindowComponents.this);
                    }
                });

            // Show first
            tabbedPane.addChangeListener(this);
            if (views.size() > 0 )
                tabbedPane.setSelectedIndex(0);
            updateSelected();

        }

        public void addView(View v)
        {
            // Add menu item to the view menu
            ViewGroup vg = v.getGroup();
            String tabName = v.getName();
 
            int pos;
            // The new check box item goes just above the separator that follows the view items.
            // Without options that separator is at count-2. With options it is at count-4, since
            // the menu, its separator and Close sit below it. For example, with one New item, one
            // view and no options (5 items), pos is 3.
            if (optionViewMenu == null)
                pos = viewMenu.getItemCount() - 2;
            else 
                pos = viewMenu.getItemCount() - 4;
 
            JMenuItem mi = new JCheckBoxMenuItem(tabName);
            mi.addActionListener(this);
            bg.add(mi);
            viewMenu.insert(mi, pos);
 
            // Add tabbed pane
            tabbedPane.addTab(tabName, vg.createViewPane(v));
            // Only the window that currently holds focus switches to the new tab. Other windows
            // keep their selection.
            if (w.getFocusOwner() != null)
                tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);

            // Force the window to lay out its components again.
            w.setSize(w.getSize());
            w.validate();
 
        }

        public void removeView(View v)
        {
            // Remove menu item from the view menu
            ViewGroup vg = v.getGroup();
            String tabName = v.getName();
             
            JMenuItem mi = selectedItem;
            Enumeration items = bg.getElements();
            while (items.hasMoreElements())
            {
                JMenuItem item = (JMenuItem) items.nextElement();
                if (item.getText().equals(tabName))
                    mi = item;
            }
            mi.removeActionListener(this);
            bg.remove(mi);
            viewMenu.remove(mi);
            
            // Remove tabbed pane            
            int tabIndex = tabbedPane.indexOfTab(tabName);
            tabbedPane.removeTabAt(tabIndex);
                
            // Update the selected tab
            updateSelected();
        }
        
        public void actionPerformed(ActionEvent evt)
        {
            // Select the tab named by the menu item
            String actionCommand = evt.getActionCommand();
        
            int v = tabbedPane.indexOfTab(actionCommand);
            tabbedPane.setSelectedIndex(v);
        }
   
        public void stateChanged(ChangeEvent evt)
        {
            updateSelected();
        }
    
        public View getSelectedView()
        {
            updateSelected();
            return selectedView;
        }
        
        public Component getViewComponent(View v)
        {
            for (int i = 0; i < views.size(); i++)
            {
                // The position in views is used as the tab index in this window's pane.
                if ((View) views.elementAt(i) == v)
                    return tabbedPane.getComponentAt(i);
            }
            
            return null;
        }
        
        public void updateSelected()
        {
            int tabIndex = tabbedPane.getSelectedIndex();
            if (tabIndex < 0)
            {
                selectedView = null;
                selectedItem = null;
                closeViewMenuItem.setEnabled(false);
                return;
            }
            String selectedTab = tabbedPane.getTitleAt(tabIndex);
            // Tab positions are taken to match positions in views. Both are filled in the same
            // order, by the constructor loop and by addView, and getViewComponent depends on the
            // same match.
            View v = (View) views.elementAt(tabIndex);
            // The check box, options menu and Close item are rebuilt only when the selected view
            // changes. Repeated change events for the same tab do nothing.
            if (selectedView == v)
                return;
        
            selectedView = v;
        
            Enumeration e = bg.getElements();
            while (e.hasMoreElements())
            {
                // The view menu is laid out top to bottom as: one "New" item per group, a
                // separator, one check box item per view, a separator, then (only while the
                // selected view has one) the options menu and another separator, and last the
                // Close item. The index arithmetic in addView and updateSelected depends on this
                // order.
                JMenuItem mi = (JMenuItem) e.nextElement();
                if (mi.getText().equals(selectedTab)) 
                {
                    selectedItem = mi;
                    bg.setSelected(mi.getModel(), true);
                }
            }
    
            // Rebuild optionsPane
            if (optionViewMenu != null)
            {
                viewMenu.remove(optionViewMenu);
                // With the options menu gone, the tail is "separator, separator, Close", so
                // count-2 is the second of the two separators. Removing it brings the tail back to
                // "separator, Close".
                int pos = viewMenu.getItemCount() - 2;
                viewMenu.remove(pos);

            }
            
            optionViewMenu = selectedView.createOptionsMenu();
            if (optionViewMenu != null)
            {
                // count-2 is the separator just above Close. Inserting the menu at pos and then a
                // separator at the same pos gives "separator, options menu, separator, Close". For
                // example, a count of 7 puts the new separator at 5, the menu at 6 and the old
                // separator at 7.
                int pos = viewMenu.getItemCount() - 2;
                viewMenu.insert(optionViewMenu, pos);
                viewMenu.insertSeparator(pos);
            }

            // Are we allowed to close this view
            closeViewMenuItem.setText("Close " + selectedTab);
            // The Close item's text "Close <tab name>" is what NewViewListener parses to find the
            // view to remove.
            closeViewMenuItem.setEnabled(v.getGroup().canCloseView());
        }  

    }
}
