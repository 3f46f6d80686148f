package synerio.gui.swing;

import synerio.io.AsarOceanSpectraDataSet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.gui.swing.PdsDocument;
import pds.gui.swing.PdsRecordSelector;
import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.gui.plot.GraphCanvas;
import sama.gui.swing.ViewManager;
import sama.util.Debug;

/**
 * Panel that shows an ocean-spectra data set, with a record selector and the spectra plot below
 * it.
 */
public class AsarOceanSpectraViewPanel extends JPanel {

	AsarOceanSpectraPanel osp;

	/** The data set the plot panel currently shows. */
	AsarOceanSpectraDataSet shownDs;

	static Class asarOceanSpectraDataSetClass, actionListenerClass;

	public AsarOceanSpectraViewPanel(ViewManager.View view) {
		super(new BorderLayout());
		// The view's model must be an AOSModel, or this cast throws ClassCastException.
		final AOSModel model = (AOSModel) view.getModel();
		JPanel p = this;
		shownDs = model.ds;
		osp = new AsarOceanSpectraPanel(model.ds);
		PdsRecordSelector prs = new PdsRecordSelector(model.dsm);
		p.add(prs, BorderLayout.NORTH);
		p.add(osp, BorderLayout.CENTER);
		model.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Another data set selected in the model is handed to the plot panel first.
				if (model.ds != shownDs) {
					shownDs = model.ds;
					osp.setDataSet(model.ds);
				}
				osp.setFirstRecord(model.dsm.getRecordModel().getValue());
			}
		});

		// Fires once now that the listener is attached, so the plot shows the current record
		// from the start.
		model.updateData();
	}

	public GraphCanvas getGraph() {
		return osp.getGraph();
	}

	public static boolean isViewable(PdsDocument document) {
		PdsProductFile prod = document.getPdsProductFile();
		for (int i = 0; i < prod.mdsDsd.length; ++i) {
			try {
				if ((asarOceanSpectraDataSetClass == null ? asarOceanSpectraDataSetClass
						= classForName("synerio.io.AsarOceanSpectraDataSet"):asarOceanSpectraDataSetClass)
						.isAssignableFrom(prod.mdsDsd[i].getDataSetClass()))
					return true;
			} catch (NoSuchElementException e) {
				// A data set descriptor that fails here is logged and skipped.
				Debug.printStackTrace(e);
			}
		}
		return false;
	}

	public static class AOSModel extends ViewManager.ViewModel {

		PdsRecordSelector.PdsDataSetRecordModel dsm;

		AsarOceanSpectraDataSet ds;

		Dsd lastDsd = null;

		public AOSModel(PdsDocument document) throws IOException {
			this(document, null);
		}

		public AOSModel(PdsDocument document, Dsd selectedDsd) throws IOException {
			dsm = new PdsRecordSelector.AnimatedPdsDataSetRecordModel(
					new PdsDocument.DsdComboBoxModel(document,
							asarOceanSpectraDataSetClass == null ? asarOceanSpectraDataSetClass
							= classForName("synerio.io.AsarOceanSpectraDataSet"):asarOceanSpectraDataSetClass), document);

			if (selectedDsd != null)
				dsm.getComboBoxModel().setSelectedItem(selectedDsd.name);
			// ---- forces dataset installation
			initialiseData(dsm.getComboBoxModel().getSelectedDsd());
			// ---- forces dataset installation

			dsm.getRecordModel().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					// Waits until the record value stops adjusting.
					if (!dsm.getRecordModel().getValueIsAdjusting())
						updateData();
				}
			});
			dsm.getComboBoxModel().addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent evt) {
				}

				public void intervalRemoved(ListDataEvent evt) {
				}

				public void contentsChanged(ListDataEvent evt) {
					updateData();
				}
			});
		}

		protected void updateData() {
			Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
			int max = dsm.getRecordModel().getMaximum();
			// record model not yet in step with the selected data set
			if (max != dsd.dsrCount)
				return;

			if (dsd != lastDsd) {
				try {
					initialiseData(dsd);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "An error occurred " +
							"reading the data set\n" +
							e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					// Reverting the selection runs updateData again for the previous data set.
					if (lastDsd != null)
						dsm.getComboBoxModel().setSelectedItem(lastDsd.name);
					return;
				}
				lastDsd = dsd;
			}

			fireActionPerformed();
		}

		protected EventListenerList listenerList = new EventListenerList();

		public void addActionListener(ActionListener l) {
			listenerList.add(actionListenerClass == null ? actionListenerClass
					= classForName("java.awt.event.ActionListener"):actionListenerClass, l);
		}

		protected void fireActionPerformed() {
			ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
			Object[] listeners = listenerList.getListenerList();
			// Class and listener pairs in one array, newest listener first.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == (actionListenerClass == null ? actionListenerClass
						= classForName("java.awt.event.ActionListener"):actionListenerClass)) {
					((ActionListener) listeners[i + 1]).actionPerformed(e);
				}
			}
		}

		private void initialiseData(Dsd dsd) throws IOException {
			ds = (AsarOceanSpectraDataSet) dsd.getDataSet();
		}
	}

	/**
	 * Wraps ClassNotFoundException in an unchecked error so callers can use this inline.
	 */
	static Class classForName(String x0) {
		try {
			return Class.forName(x0);
		} catch (ClassNotFoundException x1) {
			throw new NoClassDefFoundError(x1.getMessage());
		}
	}
}
