/*
 * Shows ASAR cross-spectra records from a PDS product as a plot, with a record selector and a
 * spectrum-type combo box placed above it. The nested model tracks the selected data set
 * description and the selected record. Once either one settles, updateData loads the data set if
 * it changed and fires an action event. The panel answers that event by handing any new data set
 * to the plot, then moving the plot to the current record. Class objects are looked up by name on
 * first use and cached in static fields.
 */
package synerio.gui.swing;

import synerio.io.AsarCrossSpectraDataSet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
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

import sama.dataset.DataSetRecord;
import sama.gui.BetterInsets;
import sama.gui.GridBagger;
import sama.gui.plot.GraphCanvas;
import sama.gui.swing.ViewManager;
import sama.util.Debug;

public class AsarWaveSpectraViewPanel extends JPanel {

	AsarWaveSpectraPanel wsp;

	/** The data set the plot panel currently shows. */
	AsarCrossSpectraDataSet shownDs;

	/**
	 * Both stay null until first needed, then hold the class that classForName found, so each
	 * lookup by name happens at most once per field.
	 */
	static Class asarCrossSpectraDataSetClass, actionListenerClass;

	/**
	 * The view's model must be an AWSModel, or the cast throws ClassCastException. The final
	 * updateData call makes the plot show the selected record as soon as the panel is built.
	 */
	public AsarWaveSpectraViewPanel(ViewManager.View view) {
		super(new BorderLayout());
		final AWSModel model = (AWSModel) view.getModel();
		JPanel p = this;
		shownDs = model.ds;
		wsp = new AsarWaveSpectraPanel(model.ds);
		PdsRecordSelector prs = new PdsRecordSelector(model.dsm);
		JComboBox cb = new JComboBox(model.spectrumTypeModel);
		GridBagger gb = new GridBagger(new BetterInsets(5));
		gb.addEastTo(prs, 0, 3, new JLabel("Spectrum Type"));
		gb.addWestTo(prs, 1, 3, 3, 1, cb);
		p.add(prs, BorderLayout.NORTH);
		p.add(wsp, BorderLayout.CENTER);
		model.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Another data set selected in the model is handed to the plot panel first.
				if (model.ds != shownDs) {
					shownDs = model.ds;
					wsp.setDataSet(model.ds);
				}
				wsp.setFirstRecord(model.dsm.getRecordModel().getValue());
			}
		});

		model.spectrumTypeModel.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent evt) {
			}

			public void intervalRemoved(ListDataEvent evt) {
			}

			// DefaultComboBoxModel reports a change of selection through contentsChanged. The
			// selected item's position in SPECTRUM_TYPES becomes the plot's spectrum type, and
			// getIndexOf gives -1 for an item that is not in the list.
			public void contentsChanged(ListDataEvent evt) {
				wsp.setSpectrumType(model.spectrumTypeModel.getIndexOf(
						model.spectrumTypeModel.getSelectedItem()));
			}
		});

		model.updateData();
	}

	public GraphCanvas getGraph() {
		return wsp.getGraph();
	}

	/**
	 * Returns true at the first MDS DSD whose data set class is AsarCrossSpectraDataSet or a
	 * subclass of it. It returns false when none match or when mdsDsd is empty.
	 */
	public static boolean isViewable(PdsDocument document) {
		PdsProductFile prod = document.getPdsProductFile();
		for (int i = 0; i < prod.mdsDsd.length; ++i) {
			try {
				if ((asarCrossSpectraDataSetClass == null ? asarCrossSpectraDataSetClass
						= classForName("synerio.io.AsarCrossSpectraDataSet"):asarCrossSpectraDataSetClass)
						.isAssignableFrom(prod.mdsDsd[i].getDataSetClass()))
					return true;
			} catch (NoSuchElementException e) {
				// A DSD that throws NoSuchElementException is logged and skipped, and the loop
				// carries on with the next one.
				Debug.printStackTrace(e);
			}
		}
		return false;
	}

	public static class AWSModel extends ViewManager.ViewModel {

		PdsRecordSelector.PdsDataSetRecordModel dsm;

		AsarCrossSpectraDataSet ds;

		DataSetRecord dsr;

		Dsd lastDsd = null;

		DefaultComboBoxModel spectrumTypeModel;

		public AWSModel(PdsDocument document) throws IOException {
			this(document, null);
		}

		public AWSModel(PdsDocument document, Dsd selectedDsd) throws IOException {
			spectrumTypeModel = new DefaultComboBoxModel(
					AsarWaveSpectraPanel.SPECTRUM_TYPES);
			// The DSD combo box offers only data sets of the AsarCrossSpectraDataSet type.
			dsm = new PdsRecordSelector.AnimatedPdsDataSetRecordModel(
					new PdsDocument.DsdComboBoxModel(document,
							asarCrossSpectraDataSetClass == null ? asarCrossSpectraDataSetClass
							= classForName("synerio.io.AsarCrossSpectraDataSet"):asarCrossSpectraDataSetClass), document);

			// The fifth spectrum type, at index 4, starts out selected.
			spectrumTypeModel.setSelectedItem(spectrumTypeModel.getElementAt(4));
			// ---- forces dataset installation
			initialiseData(dsm.getComboBoxModel().getSelectedDsd());
			// ---- forces dataset installation

			dsm.getRecordModel().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					// Reloading waits until a slider drag ends, so the intermediate values of the
					// drag cause no work.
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

		public boolean isShowingDataSet(Dsd dsd) {
			return dsm.isSelectedDsd(dsd);
		}

		protected void updateData() {
			Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
			int max = dsm.getRecordModel().getMaximum();
			// record model not yet in step with the selected data set
			if (max != dsd.dsrCount)
				return;

			// lastDsd is still null when the constructor finishes, so the first updateData loads
			// the data set again. After that, a reload happens only when the selection moves to
			// another DSD.
			if (dsd != lastDsd) {
				try {
					initialiseData(dsd);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "An error occurred " +
							"reading the data set\n" +
							e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					// Selecting the previous DSD again fires contentsChanged, and the next
					// updateData sees lastDsd and just fires the event.
					if (lastDsd != null)
						dsm.getComboBoxModel().setSelectedItem(lastDsd.name);
					return;
				}
				// lastDsd moves on only after a successful load, so a failed DSD is tried again if
				// it is selected once more.
				lastDsd = dsd;
			}

			fireActionPerformed();
		}

		protected EventListenerList listenerList = new EventListenerList();

		public void addActionListener(ActionListener l) {
			listenerList.add(actionListenerClass == null ? actionListenerClass
					= classForName("java.awt.event.ActionListener"):actionListenerClass, l);
		}

		public void removeActionListener(ActionListener l) {
			listenerList.remove(actionListenerClass == null ? actionListenerClass
					= classForName("java.awt.event.ActionListener"):actionListenerClass, l);
		}

		protected void fireActionPerformed() {
			fireActionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, null));
		}

		protected void fireActionPerformed(ActionEvent e) {
			Object[] listeners = listenerList.getListenerList();
			// The list stores class and listener pairs. Walking it backwards by two notifies
			// listeners in the reverse of their registration order.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == (actionListenerClass == null ? actionListenerClass
						= classForName("java.awt.event.ActionListener"):actionListenerClass)) {
					((ActionListener) listeners[i + 1]).actionPerformed(e);
				}
			}
		}

		private void initialiseData(Dsd dsd) throws IOException {
			ds = (AsarCrossSpectraDataSet) dsd.getDataSet();
			dsr = ds.newDataSetRecord();
		}

	}

	/**
	 * A missing class surfaces as NoClassDefFoundError, an unchecked Error, so callers need no
	 * checked exception handling.
	 */
	static Class classForName(String x0) {
		try {
			return Class.forName(x0);
		} catch (ClassNotFoundException x1) {
			throw new NoClassDefFoundError(x1.getMessage());
		}

	}

}
