package pds.gui.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.gui.swing.AbstractTreeTableModel;
import sama.util.Debug;

/**
 * The static Class fields are filled lazily the first time they are used and reused after that, so
 * every instance and every listener call shares the same Class objects.
 */
public class PdsFileModel extends AbstractTreeTableModel 
{
	/** Field containing root object of object tree */
	private DefaultMutableTreeNode root = null;
	/** Field containing pointer to headers object. */
	private DefaultMutableTreeNode headers = new GroupNode("Headers");
	/** Field containing pointer to measurment data set object */
	private DefaultMutableTreeNode mds = new GroupNode("Measurment Data Sets");
	/** Field containing pointer to annotation data set object */
	private DefaultMutableTreeNode ads = new GroupNode("Annotation Data Sets");
	/** Field containing pointer to global annotation data set object */
	private DefaultMutableTreeNode gads = new GroupNode("Global Annotation Data Sets");
	/** Field containing PDS MPH Dsd object */
	private Dsd mphDsd;
	/** Field containing PDS SPH Dsd object */
	private Dsd sphDsd;
	
	// Tree Table specific data
	/** Field Containing Column names */
	private String[] columnNames =
	{
		"Data Set",
		"Records",
		"Total Size"
	};
	/** Field Containing Column Classes */
	private Class[] columnTypes =
	{
		treeTableModelClass == null ? treeTableModelClass = loadClass("sama.gui.swing.TreeTableModel") : treeTableModelClass,
		integerClass        == null ? integerClass        = loadClass("java.lang.Integer")             : integerClass,
		longClass           == null ? longClass           = loadClass("java.lang.Long")                : longClass
	};
	/** Field Containing a <code>class</code> object for the given class */
	static Class treeTableModelClass;
	/** Field Containing a <code>class</code> object for the given class */
	static Class integerClass;
	/** Field Containing a <code>class</code> object for the given class */
	static Class longClass;
	/** Field Containing a <code>class</code> object for the given class */
	static Class actionListenerClass;

	/** Object constructor. */
	public PdsFileModel(PdsProductFile prod)
	{
		super(new DefaultMutableTreeNode("root"));
		
		// Create the 2 Dsds for the two headers
		mphDsd = new Dsd(prod);
		sphDsd = new Dsd(prod);
		
		// Setup headers
		// MPH (fixed size of 1247 bytes)
		mphDsd.name      = "MPH";
		mphDsd.dsrSize   = 1247;
		mphDsd.totalSize = mphDsd.dsrSize;
		mphDsd.dsrCount  = 1;
		mphDsd.isAttached = true;
		// SPH (directly follows the MPH)
		sphDsd.name      = "SPH";
		// The SPH starts right where the MPH ends, so this offset must always equal
		// mphDsd.dsrSize.
		sphDsd.offset    = 1247L;
		// The SPH length is read from the MPH rather than fixed, so getMph() must already be
		// parsed when this model is built.
		sphDsd.dsrSize   = prod.getMph().sphSize;
		sphDsd.totalSize = sphDsd.dsrSize;
		sphDsd.dsrCount  = 1;
		sphDsd.isAttached = true;

		// Instantiate top Dsd Groups
		root = (DefaultMutableTreeNode)getRoot();
		root.add(headers);
		root.add(mds);
		root.add(ads);
		root.add(gads);
		
		// Instantiate headers
		headers.add(new DsdNode(prod, mphDsd));
		headers.add(new DsdNode(prod, sphDsd));

		// Add all MDS's
		for (int i = 0; i < prod.mdsDsd.length; i++)
		{
			try
			{
				// A DSD whose node cannot be built is logged and skipped, so the remaining data
				// sets are still added to the group.
				mds.add(new DsdNode(prod, prod.mdsDsd[i]));
			}
			catch (NoSuchElementException e)
			{
				Debug.printStackTrace(e);
			}
		}

		// Add all ADS's
		for (int i = 0; i < prod.aAdsDsd.length; i++)
		{
			try
			{
				ads.add(new DsdNode(prod, prod.aAdsDsd[i]));
			}
			catch (NoSuchElementException e)
			{
				Debug.printStackTrace(e);
			}
		}

		// Add all GADS's
		for (int i = 0; i < prod.gAdsDsd.length; i++)
		{
			try
			{
				gads.add(new DsdNode(prod, prod.gAdsDsd[i]));
			}
			catch (NoSuchElementException e)
			{
				Debug.printStackTrace(e);
			}
		}
	}

	/** Returns the number of children of node. */
	public int getChildCount(Object parent)
	{
		return(((TreeNode)parent).getChildCount());
	}

	/** Returns the child of parent at index index in the parent's child array. */
	public Object getChild(Object parent, int index)
	{
		return(((TreeNode)parent).getChildAt(index));
	}

	/** Returns true if node is a leaf. */
	public boolean isLeaf(Object node)
	{
		// Leaf status comes from the node, so groups stay expandable even when they are empty (see
		// GroupNode.isLeaf).
		return(((TreeNode)node).isLeaf());
	}

	/** Returns the number of columns. */
	public int getColumnCount()
	{
		return(columnNames.length);
	}

	/** Returns the name for column column */
	public String getColumnName(int column)
	{
		return(columnNames[column]);
	}

	/** Returns the type for column column */
	public Class getColumnClass(int column)
	{
		return(columnTypes[column]);
	}
	
	/** Method to get PDS MPH Dsd object */
	public Dsd getMphDsd(){return(mphDsd);}
	
	/** Method to get PDS SPH Dsd object */
	public Dsd getSphDsd(){return(sphDsd);}
	
	/** Get the value at a column */
	public Object getValueAt(Object node, int column)
	{
		// Column 0 returns the node itself so the tree column can render it through toString(),
		// which gives the description.
		if(column==0)
		{
			return(node);
		}
		else if(node instanceof DsdNode)
		{
			Dsd dsd = (Dsd)((DsdNode)node).getUserObject();
			// Column 2 is the total size, and every other column falls through to the record
			// count.
			if(column==2)
			{
				return(new Long(dsd.totalSize));
			}
			else
			{
				return(new Integer(dsd.dsrCount));
			}
		}
		else if(node instanceof GroupNode)
		{
			// Group nodes show empty cells in the Records and Total Size columns.
			return(null);
		}
		else
		{
			// The root node is neither a DsdNode nor a GroupNode, so it reaches this branch.
			return("?");
		}
	}

	/** Adds an DsdActionListener to the table model. */
	public void addDsdActionListener(ActionListener l)
	{
		listenerList.add
		(
			actionListenerClass == null ? actionListenerClass = loadClass("java.awt.event.ActionListener") : actionListenerClass, 
			l
		);
	}

	/** Removes an DsdActionListener from the table model. */
	public void removeDsdActionListener(ActionListener l)
	{
		listenerList.remove
		(
			actionListenerClass == null ? actionListenerClass = loadClass("java.awt.event.ActionListener") : actionListenerClass, 
			l
		);
	}

	/** Fire Dsd Action Event */
	public void fireDsdAction(Dsd dsd)
	{
		// Listeners receive the Dsd as the event source and its name as the action command.
		fireActionPerformed(new ActionEvent(dsd, ActionEvent.ACTION_PERFORMED, dsd.name));
	}
	
	/**
	 * Notify all listeners that have registered interest for
	 * notification on this event type.
	 *
	 * @see EventListenerList
	 */
	protected void fireActionPerformed(ActionEvent e)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			// The listener list stores pairs of listener class and listener, so only the even
			// slots are compared by identity against the cached ActionListener class, and the
			// following slot is notified.
			if (listeners[i]==
				 (actionListenerClass == null ? actionListenerClass = loadClass("java.awt.event.ActionListener") : actionListenerClass)
			   )
			{
				((ActionListener)listeners[i+1]).actionPerformed(e);
			}
		}
	}

	/** Method to load a class by name */
	static Class loadClass(String className)
	{
		 try{return(Class.forName(className));}
		 catch (ClassNotFoundException e)
		 {
			 // A missing class is rethrown as an unchecked Error, so neither the field
			 // initializers nor the callers need a throws clause.
			 throw (new NoClassDefFoundError(e.getMessage()));
		 }
	}

	/**
	 * Node class for DSD Nodes 
	 */
	protected static class DsdNode extends DefaultMutableTreeNode 
	{
		/** Field to store description of Dsd */
		String description = null;
		
		/** Object constructor */
		protected DsdNode(PdsProductFile prod, Dsd dsd)
		{
			super(dsd);
			description = prod.getDataSetDescription(dsd.name);
		}
		
		/** Return the description */
		public String toString()
		{
			return(description);
		}
	}
	
	/**
	 * Node class for Group Nodes 
	 */
	protected static class GroupNode extends DefaultMutableTreeNode 
	{
		/** Object constructor */
		protected GroupNode(String title)
		{
			super(title, true);
		}
		
		/** Returns true if this node is a leaf. */
		public boolean isLeaf()
		{
			// Always false, so a group with no data sets still shows as a folder and not as a
			// leaf.
			return(false);
		}
	}
}
