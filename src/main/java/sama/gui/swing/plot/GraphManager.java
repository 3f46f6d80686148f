package sama.gui.swing.plot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sama.gui.swing.ComboBoxListModelAdapter;
import sama.gui.swing.plot.data.BarSeriesGraphData;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData3D;
import sama.gui.swing.plot.data.ContourGraphData;
import sama.gui.swing.plot.data.DensityGraphData;
import sama.gui.swing.plot.data.PieGraphData;
import sama.gui.swing.plot.data.SurfaceSeriesGraphData;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.gui.swing.plot.variable.NoneVariable;

/**
 * Manages the multiple graphs in the view. Handles all updating and such with
 * the graph.
 * 
 * @see sama.gui.swing.plot.GraphConfigurationPanel
 * @see sama.gui.swing.plot.GraphPanel
 */
public final class GraphManager extends JTabbedPane implements ChangeListener {
	
	/**
	 * View menu this manager fills. Entry 0 is the remove item and entry 1 a separator. After that
	 * comes one item per tab in tab order, so tab i is menu entry i + 2. It must be set through
	 * setViewMenu before any graph is added.
	 */
	private JMenu graphMenu;
	
	/** The list of all graph data. */
	private DefaultComboBoxModel conGDList;
	
	/** The index variable. */
	private final static IndexVariable index = new IndexVariable(0);
	
	/** The none variable is the variable that indicates none was selected. */
	private final NoneVariable noneVariable;
	
	/** 
	 * Master variable list.
	 */
	private DefaultListModel varList;
	
	/** The bar list. */
	private final DefaultListModel barList;
	
	/** The connect list. */
	private final DefaultListModel connectList;
	
	/** The connect 3D list. */
	private final DefaultListModel connect3DList;
	
	/** The contour list. */
	private final DefaultListModel contourList;
	
	/** The density list. */
	private final DefaultListModel densityList;
	
	/** The pie list. */
	private final DefaultListModel pieList;
	
	/** The surface list. */
	private final DefaultListModel surfaceList;
	
	/**
	 * Enabled only while at least one tab exists. It is rechecked after every add and remove.
	 */
	private final JMenuItem deleteMenuItem;
	
	/**
	 * Handed to every variable creator dialog, in the order they were registered.
	 */
	private final Vector varCreationPanels;
	
	/**
	 * Instantiates a new graph manager.
	 */
	public GraphManager() {
		super();
		
		this.conGDList = new DefaultComboBoxModel();
		this.varList = new DefaultListModel();
		
		this.noneVariable = new NoneVariable();
		this.deleteMenuItem = new JMenuItem("Remove Graph From View");
		// Added once here, as setViewMenu runs again for each new Plot Window.
		this.deleteMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelectedGraph();
			}
		});
		this.barList = new DefaultListModel();
		this.connectList = new DefaultListModel();
		this.connect3DList = new DefaultListModel();
		this.contourList = new DefaultListModel();
		this.densityList = new DefaultListModel();
		this.pieList = new DefaultListModel();
		this.surfaceList = new DefaultListModel();
		this.varCreationPanels = new Vector();
		
		
		// The variable list always starts with the none variable, then the shared index variable.
		// removeAll restores this.
		this.varList.addElement(this.noneVariable);
		this.varList.addElement(this.index);
		
		this.addChangeListener(this);
	}
	
	public Variable getNoneVariable() {
		return this.noneVariable;
	}
	
	/**
	 * Adds the graph.
	 */
	public void addGraph(GraphModel graphModel) {
		// The new tab is selected and its menu item is appended last, which keeps tab i at menu
		// entry i + 2.
		this.addTab(graphModel.getName(), new GraphPanel(graphModel, this));
		this.setSelectedIndex(this.getTabCount() - 1);
		
		JMenuItem newgraphMenuItem = new JMenuItem(graphModel.getName());
		
		newgraphMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelectedGraph(e);
			}
		});
		
		this.deleteMenuItem.setEnabled(this.getTabCount() != 0);
		this.graphMenu.add(newgraphMenuItem);
	}
	
	// The first two menu entries are the remove item and the separator
	private final void setSelectedGraph(ActionEvent e) {
		// Menu entry i maps to tab i - 2. The remove item and separator never match a graph item's
		// source.
		for(int i = 0; i < this.graphMenu.getMenuComponentCount(); i++) {
			if(this.graphMenu.getMenuComponent(i).equals(e.getSource())) this.setSelectedIndex(i - 2);
		}
	}
	
	/**
	 * Removes the graph.
	 */
	public void removeGraph(GraphModel graphModel) {
		// Only GraphPanel tabs are checked, and their models are compared with equals.
		for(int i = 0; i < this.getTabCount(); i++) {
			if(this.getComponentAt(i) instanceof GraphPanel && ((GraphPanel)this.getComponentAt(i)).getGraphModel().equals(graphModel)) {
				this.removeGraph(i);
				i--;
			}
		}
	}
	
	protected void setTabName(String name, GraphPanel graphPanel) {
		for(int i = 0; i < this.getTabCount(); i++) {
			// Renames both the tab and its View menu entry at i + 2, so the two stay in step.
			if(this.getComponentAt(i) instanceof GraphPanel && this.getComponentAt(i).equals(graphPanel)) {
				this.setTitleAt(i, name);
				((JMenuItem)this.graphMenu.getMenuComponent(i + 2)).setText(name);
			}
		}
	}
	
	/**
	 * Removes the graph.
	 */
	public void removeGraph(int tabIndex) {
		// The tab and its menu entry are removed by the same index. The menu side is offset by the
		// remove item and separator.
		this.removeTabAt(tabIndex);
		
		this.graphMenu.remove((JMenuItem)this.graphMenu.getMenuComponent(tabIndex + 2));
		
		this.deleteMenuItem.setEnabled(this.getTabCount() != 0);
	}
	
	public JDialog getVariableCreatorDialog(JDialog owner) {
		// A new dialog is built on each call, over a fresh adapter of the shared variable list.
		VariableCreatorDialog trVariableCreatorDialog = new VariableCreatorDialog(owner, this.getVariableList(), this);
		
		for(int i = 0; i < this.varCreationPanels.size(); i++) {
			trVariableCreatorDialog.addPanel((VariableCreationPanel)this.varCreationPanels.elementAt(i));
		}
		
		return trVariableCreatorDialog;
	}
	
	/**
	 * Adds the variable panel.
	 */
	public void addVariablePanel(VariableCreationPanel panel) {
		this.varCreationPanels.addElement(panel);
	}
	
	/**
	 * Sets the view jmenu.
	 */
	public void setViewMenu(JMenu viewMenu) {
		// Adds the remove item and separator that every graph item index is offset by. Call this
		// before addGraph; each new Plot Window calls it again with its own View menu.
		this.graphMenu = viewMenu;
		
		this.deleteMenuItem.setEnabled(false);
		
		this.graphMenu.add(this.deleteMenuItem);
		
		this.graphMenu.addSeparator();
	}
	
	public void removeSelectedGraph() {
		this.removeGraph(this.getSelectedIndex());
	}
	
	/**
	 * Adds the variable.
	 */
	public void addVariable(Variable variable) {
		// A variable named "Index" is silently ignored, so the built-in index variable is never
		// duplicated. Any other name already in the list throws, including the none variable's
		// name.
		if(variable.getName().equals("Index")) {
			return;
		}
		
		for(int i = 0; i < this.varList.size(); i++) {
			if(variable.getName().equals(((Variable)this.varList.get(i)).getName())) {
				throw new IllegalArgumentException("Name Already Exists");
			}
		}
		
		this.varList.addElement(variable);
	}
	
	/**
	 * Removes the variable.
	 */
	private void removeVariable(Variable variable) {
		// "Index" is never removed. Any other variable must already be in the list, or this
		// throws.
		if(variable.getName().equals("Index")) {
			return;
		}
		
		if(!this.varList.contains(variable)) {
			throw new IllegalArgumentException("Variable Never Added");
		}
		
		this.varList.removeElement(variable);
	}
	
	/**
	 * Delete graph data.
	 */
	public void deleteGraphData(GraphData graphData) {
		// The data is detached from every graph first, then dropped from the full and per-type
		// lists.
		for(int i = 0; i < this.getTabCount(); i++) {
			if(this.getComponentAt(i) instanceof GraphPanel) {
				GraphModel graphModel = ((GraphPanel)this.getComponentAt(i)).getGraphModel();
				if(graphModel.containsGraphData(graphData)) {
					graphModel.removeGraphData(graphData);
				}
			}
		}
		
		this.removeGraphData(graphData);
	}
	
	/**
	 * Returns the model of the selected graph, or null if none is selected.
	 */
	public GraphModel getSelectedModel() {
		// Assumes every tab is a GraphPanel, as addGraph creates them.
		if(this.getSelectedComponent() == null) {
			return null;
		} else {
			return ((GraphPanel)this.getSelectedComponent()).getGraphModel();
		}
	}
	
	/**
	 * Adds the graph data.
	 */
	public void addGraphData(GraphData graphData) {
		// Data already present is ignored. Besides the full list, the data also goes into the list
		// of the first type it matches, in this order. Data matching no type is kept only in the
		// full list. getSpecificGraphDataList and removeGraphData follow the same order.
		if(conGDList.getIndexOf(graphData) == -1) {
			conGDList.addElement(graphData);
			
			if(graphData instanceof BarSeriesGraphData) {
				this.barList.addElement(graphData);
			} else if(graphData instanceof ConnectedSeriesGraphData) {
				this.connectList.addElement(graphData);
			} else if(graphData instanceof ConnectedSeriesGraphData3D) {
				this.connect3DList.addElement(graphData);
			} else if(graphData instanceof ContourGraphData) {
				this.contourList.addElement(graphData);
			} else if(graphData instanceof DensityGraphData) {
				this.densityList.addElement(graphData);
			} else if(graphData instanceof PieGraphData) {
				this.pieList.addElement(graphData);
			} else if(graphData instanceof SurfaceSeriesGraphData) {
				this.surfaceList.addElement(graphData);
			}
		}
	}
	
	/**
	 * @param creationObject = the creation object to look for.
	 * @return the names of the graphs using variables created from it, or null if none.
	 */
	public String[] whoisObjectUsedBy(Object creationObject) {
		//Are we even usin dis varible
		Vector variables = new Vector();
		
		// Variables without a creation object are skipped.
		for(int i = 0; i < this.varList.getSize(); i++) {
			Variable variable = (Variable)this.varList.getElementAt(i);
			if(variable.getCreationObject() != null) {
				if(variable.getCreationObject().equals(creationObject)) {
					variables.addElement(variable);
				}
			}
		}
		
		if(variables.size() == 0) return null;
		
		// Each graph is listed once, even if it uses several variables built from the object.
		Vector graphModels = new Vector();
		
		for(int i = 0; i < variables.size(); i++) {
			for(int w = 0; w < this.getTabCount(); w++) {
				if(this.getComponentAt(w) instanceof GraphPanel) {
					GraphModel graphModel = ((GraphPanel)this.getComponentAt(w)).getGraphModel();
					if(graphModel.containsVariable((Variable)variables.elementAt(i))) {
						if(!graphModels.contains(graphModel))
							graphModels.addElement(graphModel);
					}
				}
			}
		}
		
		if(graphModels.size() == 0) return null;
		
		String graphstrs[] = new String[graphModels.size()];
		for(int i = 0; i < graphModels.size(); i++) {
			graphstrs[i] = ((GraphModel)graphModels.elementAt(i)).getName();
		}
		
		return graphstrs;
	}
	
	/**
	 * @param variable = the variable to look for.
	 * @return the names of the graphs using it, or null if none.
	 */
	public String[] whoIsVariableUsedBy(Variable variable) {
		int index = 0;
		// Sized for the worst case of one name per tab, then trimmed. With 5 tabs and 2 matches,
		// the result has length 2.
		String retStrs[] = new String[this.getTabCount()];
		
		for(int i = 0; i < this.getTabCount(); i++) {
			if(this.getComponentAt(i) instanceof GraphPanel) {
				GraphModel graphModel = ((GraphPanel)this.getComponentAt(i)).getGraphModel();
				if(graphModel.containsVariable(variable)) {
					retStrs[index++] = graphModel.getName();
				}
			}
		}
		
		if(index == 0) return null;
		
		String retStr[] = new String[index];
		System.arraycopy(retStrs, 0, retStr, 0, index);
		
		return retStr;
	}
	
	/**
	 * @param graphData = the graph data to look for.
	 * @return the names of the graphs using it, or null if none.
	 */
	public String[] whoIsGraphDataUsedBy(GraphData graphData) {
		int index = 0;
		// Same sizing as whoIsVariableUsedBy: one slot per tab, trimmed to the match count.
		String retStrs[] = new String[this.getTabCount()];
		
		for(int i = 0; i < this.getTabCount(); i++) {
			if(this.getComponentAt(i) instanceof GraphPanel) {
				GraphModel graphModel = ((GraphPanel)this.getComponentAt(i)).getGraphModel();
				if(graphModel.containsGraphData(graphData)) {
					retStrs[index++] = graphModel.getName();
				}
			}
		}
		
		if(index == 0) return null;
		
		String retStr[] = new String[index];
		System.arraycopy(retStrs, 0, retStr, 0, index);
		
		return retStr;
	}
	
	/**
	 * Delete variable.
	 */
	public void deleteVariable(Variable variable) {
		this.removeVariable(variable);
		
		for(int i = 0; i < this.getTabCount(); i++) {
			if(this.getComponentAt(i) instanceof GraphPanel) {
				GraphModel graphModel = ((GraphPanel)this.getComponentAt(i)).getGraphModel();
				if(graphModel.containsVariable(variable)) {
					// removeGraph shifts later tabs down by one, so i steps back to revisit the
					// tab now at i.
					this.removeGraph(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * Remove all.
	 */
	public void removeAll() {
		// Clears the tabs, their menu items and every data list, then refills the variable list
		// with the none and index variables.
		super.removeAll();
		
		if(this.graphMenu != null) {
			while(this.graphMenu.getMenuComponentCount() > 2) {
				this.graphMenu.remove(2);
			}
		}
		
		this.deleteMenuItem.setEnabled(this.getTabCount() != 0);
		
		this.conGDList.removeAllElements();
		this.varList.removeAllElements();
		this.varList.addElement(this.noneVariable);
		this.varList.addElement(this.index);
		this.barList.removeAllElements();
		this.connectList.removeAllElements();
		this.connect3DList.removeAllElements();
		this.contourList.removeAllElements();
		this.densityList.removeAllElements();
		this.pieList.removeAllElements();
		this.surfaceList.removeAllElements();
	}
	
	/**
	 * Returns the total list of all the variables.
	 * 
	 * @return the variable list
	 */
	public ComboBoxModel getVariableList() {
		// A new adapter on each call, backed by the shared list, so later changes show through.
		return new ComboBoxListModelAdapter(this.varList);
	}
	
	/**
	 * Returns the list of all graph data.
	 * 
	 * @return the graph data list
	 */
	public ComboBoxModel getGraphDataList() {
		// Returns the shared live model, so holders see every later add and remove.
		return this.conGDList;
	}
	
	/**
	 * Returns a List related to this type of Graph Data Object.
	 * 
	 * @param what the graph data whose type selects the list
	 * 
	 * @return the specific graph data list
	 */
	public ListModel getSpecificGraphDataList(GraphData what) {
		// Null, or a type that matches none below, gives the full list of all graph data.
		if(what == null) return this.conGDList;
		
		if(what instanceof BarSeriesGraphData) {
			return this.barList;
		}
		
		if(what instanceof ConnectedSeriesGraphData) {
			return this.connectList;
		}
		
		if(what instanceof ConnectedSeriesGraphData3D) {
			return this.connect3DList;
		}
		
		if(what instanceof ContourGraphData) {
			return this.contourList;
		}
		
		if(what instanceof DensityGraphData) {
			return this.densityList;
		}
		
		if(what instanceof PieGraphData) {
			return this.pieList;
		}
		
		if(what instanceof SurfaceSeriesGraphData) {
			return this.surfaceList;
		}
		
		return this.conGDList;
	}
	
	/**
	 * Removes the graph data.
	 * 
	 * @param graphData = the graph data object
	 */
	private void removeGraphData(GraphData graphData) {
		// Mirrors addGraphData. Only data still in the full list is removed from its type list.
		if(conGDList.getIndexOf(graphData) != -1) {
			conGDList.removeElement(graphData);

			if(graphData instanceof BarSeriesGraphData) {
				this.barList.removeElement(graphData);
			} else if(graphData instanceof ConnectedSeriesGraphData) {
				this.connectList.removeElement(graphData);
			} else if(graphData instanceof ConnectedSeriesGraphData3D) {
				this.connect3DList.removeElement(graphData);
			} else if(graphData instanceof ContourGraphData) {
				this.contourList.removeElement(graphData);
			} else if(graphData instanceof DensityGraphData) {
				this.densityList.removeElement(graphData);
			} else if(graphData instanceof PieGraphData) {
				this.pieList.removeElement(graphData);
			} else if(graphData instanceof SurfaceSeriesGraphData) {
				this.surfaceList.removeElement(graphData);
			}
		}
	}
	
	/**
	 * A single index variable is shared by all managers.
	 */
	public final static Variable getIndex() {
		return index;
	}

	public void stateChanged(ChangeEvent e) {
		if(this.getSelectedIndex() == -1) return;
	}
}
