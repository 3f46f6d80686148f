/*
 * Builds the content of one graph tab for GraphManager: the model's chart sits in a bordered
 * holder in the center, and a GraphConfigurationPanel sits on top, supplying the configure,
 * add-data and modify-data buttons. The constructor gathers the shared lists from the manager,
 * lays out the panel, and then calls setActions to wire the buttons and a list listener. Each
 * button is disabled while its dialog is open and re-enabled from that dialog's windowClosed
 * event. The modify button follows the size of the manager's graph data list for this model's data
 * type, so it reflects whether any data of that kind exists.
 */
package sama.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import sama.gui.Awt;

/**
 * Contains a single graph and it's standard button menu.
 * 
 * @see sama.gui.swing.plot.GraphManager
 * @see sama.gui.swing.plot.GraphData
 * @see sama.gui.swing.plot.GraphModel
 */
public final class GraphPanel extends JPanel {
	
	/**
	 * These buttons belong to the GraphConfigurationPanel and are only referenced here; their
	 * listeners are attached in setActions.
	 */
	private final JButton configureButton, addDataButton, modifyDataButton;
	
	/** The button panel. */
	private final JPanel buttonPanel;
	
	/** The graph model. */
	private final GraphModel graphModel;
	
	/** The data graph list. */
	private final ComboBoxModel dataGraphList;
	
	/** The parent. */
	private final GraphManager parent;
	
	/** The tr graph data. */
	private final GraphData trGraphData;
	
	/** The tr list model. */
	private final ListModel trListModel;
	
	/**
	 * Instantiates a new graph panel.
	 * 
	 * @param graphModel = the graph view
	 * @param parent = the parent manager
	 */
	public GraphPanel(final GraphModel graphModel, final GraphManager parent) {
		super();
		
		this.buttonPanel = new JPanel();
		
		this.graphModel = graphModel;
		
		this.dataGraphList = parent.getGraphDataList();
		
		this.parent = parent;
		
		final GraphConfigurationPanel graphConfigurationPanel = new GraphConfigurationPanel(graphModel);
		
		this.configureButton = graphConfigurationPanel.getConfigureButton();
		this.addDataButton = graphConfigurationPanel.getAddDataButton();
		this.modifyDataButton = graphConfigurationPanel.getModifyDataButton();
		
		// A fresh data object from the model; here its runtime type picks the manager's per-type
		// list on the next line.
		this.trGraphData = graphModel.getNewGraphData();
		
		// For example, a model whose new data is PieGraphData gets the pie list, so the modify
		// button counts only pie data; a null or unmatched type falls back to the list of all
		// graph data.
		this.trListModel = parent.getSpecificGraphDataList(this.trGraphData);
		
		this.setLayout(new BorderLayout());
		
		final JPanel chart = graphModel.getChart();
		
		final JPanel chartHolder = new JPanel(new BorderLayout());
		chartHolder.setMinimumSize(new Dimension(450, 350));
		// The preferred size is copied from the minimum, so the chart asks for 450 by 350 pixels.
		chartHolder.setPreferredSize(chartHolder.getMinimumSize());
		chartHolder.setBorder(new EtchedBorder());
		
		chartHolder.add(chart, BorderLayout.CENTER);
		
		this.add(chartHolder, BorderLayout.CENTER);
		
		// Multiple-series models add to their data, while the others replace it, so the label
		// changes to match.
		this.addDataButton.setText(graphModel.isMultiple() ? "Add Data" : "Set Data");
		
		// Sets the starting state only; the list listener added in setActions keeps it current
		// afterwards.
		this.modifyDataButton.setEnabled(this.trListModel.getSize() > 0);
		
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		
		this.buttonPanel.setLayout(layout);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.insets.bottom = 5;
		c.insets.top = 5;
		c.insets.right = 10;
		c.insets.left = 10;
		c.anchor = GridBagConstraints.EAST;
		
		this.add(graphConfigurationPanel, BorderLayout.NORTH);
		
		this.validate();
		
		this.setDoubleBuffered(true);
		
		// Runs last because the listeners read the buttons and trListModel, which must already be
		// assigned.
		this.setActions();
	}
	
	public GraphModel getGraphModel() {
		return this.graphModel;
	}

	/**
	 * Set the name in the manager.
	 * 
	 * @param name = the new tab name
	 */
	protected final void setTabName(String name) {
		// The manager finds this panel among its tabs by identity and renames both the tab and its
		// View menu item.
		parent.setTabName(name, this);
	}

	/**
	 * Sets the actions related with the buttons etc.
	 */
	private final void setActions() {
		// The list is shared with the manager and every panel of the same data type, so all three
		// events recompute from the current size instead of using the event's range.
		trListModel.addListDataListener(new ListDataListener() {
			
			/* (non-Javadoc)
			 * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
			 */
			public void intervalAdded(ListDataEvent e) {
				GraphPanel.this.modifyDataButton.setEnabled(trListModel.getSize() > 0);
			}
			
			/* (non-Javadoc)
			 * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
			 */
			public void intervalRemoved(ListDataEvent e) {
				GraphPanel.this.modifyDataButton.setEnabled(trListModel.getSize() > 0);
			}
			
			/* (non-Javadoc)
			 * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
			 */
			public void contentsChanged(ListDataEvent e) {
				GraphPanel.this.modifyDataButton.setEnabled(trListModel.getSize() > 0);
			}
			
		});
		
		this.configureButton.addActionListener(new ActionListener() {
			
			/**
			 * @param evt action
			 */
			public void actionPerformed(ActionEvent evt) {
				GraphPanel.this.configureAction();
			}
			
		});
		
		this.addDataButton.addActionListener(new ActionListener() {
			
			/**
			 * @param evt action
			 */
			public void actionPerformed(ActionEvent evt) {
				GraphPanel.this.addDataAction();
			}
		});
		
		this.modifyDataButton.addActionListener(new ActionListener() {
			
			/**
			 * @param evt action
			 */
			public void actionPerformed(ActionEvent evt) {
				GraphPanel.this.modifyDataAction();
			}
		});

	}

	/**
	 * Brings up the configure dialog.
	 */
	private final void configureAction() {
		// Disabled first so a second click cannot open another dialog; configureDialogClosed
		// re-enables it once the dialog is disposed and windowClosed fires.
		this.configureButton.setEnabled(false);
		
		// The window holding this panel must be a Frame, or the cast throws ClassCastException.
		ConfigureGraphDialog dia = new ConfigureGraphDialog((Frame)SwingUtilities.getWindowAncestor(this), this.graphModel, this);
		
		dia.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {
				GraphPanel.this.configureDialogClosed();
			}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
		
		Awt.centerWindow(dia, this, null);
		dia.show();
	}

	private void configureDialogClosed() {
		this.configureButton.setEnabled(true);
	}

	/**
	 * Brings up the add data dialog.
	 */
	private final void addDataAction() {
		// The dialog gets the list of all graph data, not just this type's list, together with the
		// manager.
		final AddDataDialog dia = new AddDataDialog((Frame)SwingUtilities.getWindowAncestor(this), this.graphModel, this.dataGraphList, this.parent);
		
		this.addDataButton.setEnabled(false);
		
		dia.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {
				GraphPanel.this.addDialogClosed();
			}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
		
		Awt.centerWindow(dia, this, null);
		dia.show();
	}

	/**
	 * Post add dialog close.
	 */
	private final void addDialogClosed() {
		this.addDataButton.setEnabled(true);
	}

	/**
	 * Brings up the modify dialog.
	 */
	private final void modifyDataAction() {
		// Uses the same Frame cast and the same disable-until-closed pattern as the add dialog.
		final ModifyDataDialog dia = new ModifyDataDialog((Frame)SwingUtilities.getWindowAncestor(this), this.graphModel, this.dataGraphList, this.parent);
		this.modifyDataButton.setEnabled(false);
		dia.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {
				GraphPanel.this.modifyDialogClosed();
			}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
		
		Awt.centerWindow(dia, this, null);
		dia.show();
	}

	/**
	 * Post modify dialog close.
	 */
	private final void modifyDialogClosed() {
		// Re-enabled from the list size rather than unconditionally, so it stays off if no data of
		// this type is left after the dialog closes.
		this.modifyDataButton.setEnabled(this.trListModel.getSize() > 0);
	}
}
