/*
 * Lets the user pick which graph data entries a graph model holds, and edit them. The constructor
 * fills a working list from the model's current entries, or starts from an available entry of the
 * same kind when the model has none. It then builds a checkbox list of every entry of that kind
 * from the graph manager, next to a config panel for the selected entry. Ticking a row with the
 * mouse or the space key validates the entry and toggles it in the working list, and moving the
 * selection offers to save unsaved edits. Ok copies the working list into the model, applies the
 * panel edits, redraws the chart and disposes the dialog.
 */
package sama.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final public class ModifyDataDialog extends JDialog {

	//////// components ////////////////////////////////

	private final JList availList = new JList();
	/**
	 * Working set of entries the model should hold once Ok is pressed; the renderer ticks a row
	 * exactly when its entry is in here.
	 */
	private final Vector adddedGraphDataList = new Vector();
	private final Vector removedGraphDataList = new Vector();
	private final JButton closeButton = new JButton("Cancel");
	private final JButton okButton = new JButton("Ok");
	private final GenericDataGraphConfigPanel genericPanel;

	/**
	 * Entry used to build the config panel and to choose which kind of data the list shows;
	 * replaced by fresh data when the list turns out empty.
	 */
	private GraphData origgraphData;

	//////////////////////////////////////////////////

	private final GraphModel graphModel;
	private final ComboBoxModel dataGraphList;

	/**
	 * Index of the entry last loaded into the panel, used to detect a real selection change and to
	 * restore the selection after a failed validation; -1 means nothing has been loaded yet.
	 */
	private int prevIndex = -1;

	private final JButton deleteButton = new JButton("Delete");
	private final JButton updateButton = new JButton("Update");

	private final GraphManager graphManager;

	public ModifyDataDialog(final Frame owner, final GraphModel graphModel, final ComboBoxModel dataGraphList,
			final GraphManager graphManager) {

		super(owner, "Modify Graph Data");
		this.graphModel = graphModel;
		this.dataGraphList = dataGraphList;
		this.graphManager = graphManager;

		// get the "initial" graph data
		if (graphModel.getDataGraphComboBoxModel().getSize() != 0) {
			for (int i = 0; i < graphModel.getDataGraphComboBoxModel().getSize(); i++) {
				adddedGraphDataList.addElement(graphModel.getDataGraphComboBoxModel().getElementAt(i));
			}
			// The model's first entry decides the kind of data offered, since the available list
			// is looked up with it.
			this.origgraphData = (GraphData) graphModel.getDataGraphComboBoxModel().getElementAt(0);
		} else {
			// if the model has no graph data, start from the first available one of the same kind
			origgraphData = graphModel.getNewGraphData();
			// The new data serves only to look up the list of its kind, and that list's first
			// element becomes the starting entry.
			final ListModel lm = graphManager.getSpecificGraphDataList(origgraphData);
			origgraphData = (GraphData) lm.getElementAt(0);
		}

		this.genericPanel = new GenericDataGraphConfigPanel(graphManager, origgraphData, false, dataGraphList, okButton);

		// create the GUIs

		this.getContentPane().setLayout(new BorderLayout());

		// The list shows every entry of this kind that the manager holds, not only the ones
		// already in the model.
		this.availList.setModel(graphManager.getSpecificGraphDataList(origgraphData));
		this.availList.setCellRenderer(new AddedListRenderer());

		// by default, single selection
		this.availList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// One listener handles both mouse and keyboard, so either input toggles the tick through
		// doCheck.
		final CheckListener lst = new CheckListener();
		this.availList.addMouseListener(lst);
		this.availList.addKeyListener(lst);

		final JPanel availPanel = new JPanel();
		availPanel.setBorder(new TitledBorder("Graph Data"));
		availPanel.setLayout(new BorderLayout());
		this.availList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		availPanel.add(new JScrollPane(this.availList), BorderLayout.CENTER);
		availPanel.add(this.deleteButton, BorderLayout.SOUTH);

		final JPanel centrePanel = new JPanel();
		centrePanel.setLayout(new BorderLayout());
		centrePanel.setBorder(new TitledBorder("Configure Data"));
		centrePanel.add(this.genericPanel, BorderLayout.CENTER);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(this.updateButton);
		buttonPanel.add(this.okButton);
		buttonPanel.add(this.closeButton);

		this.getContentPane().add(availPanel, BorderLayout.WEST);
		this.getContentPane().add(centrePanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		this.pack();
		this.setAction();
	}

	///////////////////    set action listeners    //////////////////////

	private final void setAction() {

		this.closeButton.addActionListener(new ActionListener() {

			final public void actionPerformed(final ActionEvent e) {
				ModifyDataDialog.this.close();
			}
		});

		this.deleteButton.addActionListener(new ActionListener() {

			final public void actionPerformed(final ActionEvent e) {
				ModifyDataDialog.this.deleteGraphData();
			}
		});

		this.okButton.addActionListener(new ActionListener() {

			final public void actionPerformed(final ActionEvent e) {
				ModifyDataDialog.this.addAction();
			}
		});

		this.updateButton.addActionListener(new ActionListener() {

			final public void actionPerformed(final ActionEvent e) {
				ModifyDataDialog.this.updateAction();
			}
		});

		this.availList.addListSelectionListener(new ListSelectionListener() {

			final public void valueChanged(final ListSelectionEvent e) {
				ModifyDataDialog.this.availListAction();
			}
		});
	}

	//////// deleteGraphData //////////////////////////////////////

	final private void deleteGraphData() {

		// A null result means no graph uses this data, so it is deleted without asking; otherwise
		// the using graphs are listed for confirmation. Deletion goes to the manager at once and
		// is not deferred to Ok.
		final String[] graphstrs = graphManager.whoIsGraphDataUsedBy(this.genericPanel.getGraphData());

		if (graphstrs == null) {
			this.adddedGraphDataList.remove(this.genericPanel.getGraphData());
			this.graphManager.deleteGraphData(this.genericPanel.getGraphData());
		} else {
			// show confirm dialog
			if (!ConfirmDeleteDialog.showConfirmDeleteGraphDataDialog(graphstrs, this)) {
				return;
			} else {

				// user accepts to delete

				this.adddedGraphDataList.remove(this.genericPanel.getGraphData());
				this.graphManager.deleteGraphData(this.genericPanel.getGraphData());

			}
		}

		// refresh panel
		this.availList.setSelectedIndex(0);
	}

	//////// Action Space //////////////////////////////////////

	private final void addAction() {

		// Adds each ticked entry that the model does not hold yet, leaving existing entries in
		// place.
		for (int i = 0; i < this.adddedGraphDataList.size(); i++) {
			if (!this.graphModel.containsGraphData((GraphData) this.adddedGraphDataList.elementAt(i))) {
				this.graphModel.addGraphData(((GraphData) this.adddedGraphDataList.elementAt(i)));
			}
		}

		// remove the graph data not in addeddataList
		for (int i = this.graphModel.getNoOfGraphData() - 1; i >= 0; i--) {
			// Runs from the last index down so that a removal never shifts an entry still to be
			// checked; with three entries, removing index 2 leaves indices 1 and 0 valid.
			if (!this.adddedGraphDataList.contains(this.graphModel.getGraphData(i))) {
				this.graphModel.removeGraphData(this.graphModel.getGraphData(i));
			}
		}

		// update the components
		if (this.availList.getModel().getSize() != 0) {
			// Panel edits are applied only when the list has entries; otherwise the panel shows
			// blank data.
			this.genericPanel.updateOnOkComponents();
		}

		// initiate the creating process
		// with the active model
		this.graphModel.updateChartAndFireEvent();

		// Closes only after the model has fired its change event, so the chart redraw uses the
		// final entry set.
		this.close();
	}

	private final void updateAction() {
		// Update applies the panel edits without closing and without changing which entries the
		// model holds.
		this.genericPanel.updateOnOkComponents();
	}

	//////// //////////////////////////////////////

	private final void availListAction() {

		// A cleared selection (-1) skips all loading and only repacks.
		if (this.availList.getSelectedIndex() != -1) {

			// a save prompt

			if (this.prevIndex != this.availList.getSelectedIndex()) {
				// The prompt appears only when the selection moved to another row and the panel
				// holds unsaved changes.
				if (this.genericPanel.isComponentsChanged()) {

					try {
						// validate the not-saved graph data
						this.genericPanel.getGraphData().validate();

						// ask to save the changes
						final int returnVal = JOptionPane.showConfirmDialog(this, "Do you wish to save changes?",
								"Save?", JOptionPane.OK_CANCEL_OPTION);

						// Choosing Cancel discards the edits, and the newly selected entry then
						// loads with its stored values.
						if (returnVal == JOptionPane.OK_OPTION) {
							this.genericPanel.updateOnOkComponents();
						}
					}

					// can't validate, show a warning

					catch (final IllegalArgumentException e) {
						// Invalid edits block the move: the warning shows the validation message,
						// then the selection and panel return to the unsaved entry.
						JOptionPane.showMessageDialog(this, e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);

						// set index back to prevIndex and redisplay the unsaved graph data

						if (this.availList.getModel().getSize() != 0) {
							// Selecting prevIndex again re-enters this method with an unchanged
							// index, so no second prompt appears.
							this.availList.setSelectedIndex(this.prevIndex);
							this.genericPanel.upDatePanel(this.genericPanel.getGraphData());
						} else {
							this.origgraphData = this.graphModel.getNewGraphData();
							this.genericPanel.upDatePanel(this.origgraphData);
						}
						return;
					}
				}
			}

			if (this.availList.getModel().getSize() != 0) {
				// Normal path: load the selected entry and remember its index for the next change
				// check.
				this.genericPanel.upDatePanel((GraphData) this.availList.getSelectedValue());
				this.prevIndex = this.availList.getSelectedIndex();
			} else {
				// get a blank graph
				this.origgraphData = this.graphModel.getNewGraphData();
				// With an empty list the panel shows new unnamed data under a placeholder name,
				// and prevIndex becomes 0.
				this.origgraphData.setName("Blank Graph Data");
				this.genericPanel.upDatePanel(this.origgraphData);

				this.prevIndex = 0;
			}
		}

		this.pack();
	}

	//////// finish //////////////////////////////////////

	private void close() {
		this.dispose();
	}

	////// inner classes ///////////////////////////////////////////////////////////

	private class AddedListRenderer extends JCheckBox implements ListCellRenderer {

		AddedListRenderer() {
			super();
		}

		public Component getListCellRendererComponent(final JList jList, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {

			// Index -1 has no row, so the component is returned without being configured.
			if (index == -1) {
				return this;
			}

			this.setBackground(isSelected ? jList.getSelectionBackground() : jList.getBackground());
			this.setText(((GraphData) value).getName());

			// The tick shows membership in the working set, independent of which row is selected.
			this.setSelected(ModifyDataDialog.this.adddedGraphDataList.contains(value));
			return this;
		}
	} // end of Renderer

	//////// CheckListener /////////////////////////////

	class CheckListener implements MouseListener, KeyListener {

		public CheckListener() {
		}

		// MouseListener, if clicked on the check box area

		@Override
		public void mouseClicked(final MouseEvent e) {
			// Only clicks within 20 pixels of the row's left edge, roughly the checkbox area,
			// toggle; clicks elsewhere just select the row.
			if (e.getX() < 20) {
				this.doCheck();
			}
		}

		@Override
		public void mousePressed(final MouseEvent e) {
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
		}

		@Override
		public void mouseExited(final MouseEvent e) {
		}

		// KeyListener, if space pressed

		@Override
		public void keyPressed(final KeyEvent e) {
			// Space toggles the selected row, matching the checkbox convention.
			if (e.getKeyChar() == ' ') {
				this.doCheck();
			}
		}

		@Override
		public void keyTyped(final KeyEvent e) {
		}

		@Override
		public void keyReleased(final KeyEvent e) {
		}

		// checking action //////////////////////////////////

		protected void doCheck() {
			// Acts on the current selection; with nothing selected there is nothing to toggle.
			final int index = ModifyDataDialog.this.availList.getSelectedIndex();
			if (index < 0) return;

			final GraphData graphData = (GraphData) ModifyDataDialog.this.availList.getSelectedValue();
			if (!ModifyDataDialog.this.adddedGraphDataList.contains(graphData)) {
				try {
					// The entry is added only if the model accepts it and it validates; either
					// check signals rejection with an IllegalArgumentException, which is caught
					// below.
					ModifyDataDialog.this.graphModel.isDataAcceptable(graphData);
					graphData.validate();
					ModifyDataDialog.this.adddedGraphDataList.addElement(graphData);

					ModifyDataDialog.this.genericPanel
							.upDatePanel((GraphData) ModifyDataDialog.this.availList.getSelectedValue());

				} catch (final IllegalArgumentException e) {
					JOptionPane.showMessageDialog(ModifyDataDialog.this, e.getMessage(), "Warning",
							JOptionPane.WARNING_MESSAGE);

				}
			} else {
				// Unticking only drops the entry from the working set; the model itself changes on
				// Ok.
				ModifyDataDialog.this.adddedGraphDataList.remove(graphData);
			}

			// Repaint makes the renderer redraw the ticks from the updated working set.
			ModifyDataDialog.this.availList.repaint();

		}

	} // end of CheckListener

}
