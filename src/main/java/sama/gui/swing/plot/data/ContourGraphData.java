package sama.gui.swing.plot.data;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import lt.selmera.chart.NormalizedMatrix;
import lt.selmera.chart.chart2D.ContourMap;
import lt.selmera.chart.chart2D.PlaneMapper2D;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;
import sama.util.ProgressWatcher;

/**
 * Kontūrų grafiko duomenys.
 */
public final class ContourGraphData extends GraphDataMatrix
{

	private int contourcount = 12;
	private boolean soften5x5 = false;
	private boolean soften3x3 = false;
	private NormalizedMatrix matrix = null;
	ContourMap contour = null;

	public ContourGraphData(String name, GraphManager graphManager)
	{
		super(name, graphManager);
	}

	protected void xSelectionChanged()
	{
		// Rebuilds from fresh data, smoothing first and normalizing afterwards, so normalization
		// works on the smoothed values. If both flags were ever set, 5x5 would run before 3x3.
		matrix = getNormalizedMatrix();
		if (soften5x5)
			matrix.soften5x5();
		if (soften3x3)
			matrix.soften3x3();
		matrix.normalize();
		contour = new ContourMap(new PlaneMapper2D(), matrix);
		contour.setContourCount(contourcount);
		fireModelChanged();
	}

	/**
	 * Grąžinama specialioji grafiko valdymo sąsaja.
	 *
	 * @return grafiko sąsaja
	 */

	public SpecificGraphDataPanel getSpecificPanel()
	{
		return new SurSpecificGraphDataPanel(this);
	}

	/**
	 * Nustato/atšaukia minkštinimą 5x5.
	 * 
	 * @param soften
	 */

	public void setSoften5x5(boolean soften)
	{
		soften5x5 = soften;
		if (soften)
			soften3x3 = false;
		// A contour already built is rebuilt from the data, so setting or clearing a flag never
		// smooths an already smoothed matrix. The x selection flag set first makes the contour graph
		// re-add the rebuilt contour.
		if (matrix != null)
		{
			setXSelectionChange(true);
			xSelectionChanged();
		}
	}

	/**
	 * Nustato/atšaukia minkštinimą 3x3.
	 * 
	 * @param soften
	 */

	public void setSoften3x3(boolean soften)
	{
		soften3x3 = soften;
		// After this line, 3x3 and 5x5 smoothing are never both on.
		if (soften)
			soften5x5 = false;
		if (matrix != null)
		{
			setXSelectionChange(true);
			xSelectionChanged();
		}
	}

	/**
	 * Grafiko indeksus perstumiamas parametrais nurodyta žingsniu.
	 *
	 * @param value žingsnis - gali būti teigiamas ir neigiamas
	 */

	public void setStepPosition(int value, int dummy, ProgressWatcher pw)
	{
		super.setStepPosition(value, dummy, pw);

		matrix = getNormalizedMatrix();
		if (soften5x5)
			matrix.soften5x5();
		if (soften3x3)
			matrix.soften3x3();
		matrix.normalize();
		contour = new ContourMap(new PlaneMapper2D(), matrix);
		contour.setContourCount(contourcount);
		fireModelChanged();
	}

	/**
	 * Nustato kontūrų skaičių.
	 * 
	 * @param val
	 */

	public void setContourCount(int val)
	{
		// The count is kept even when no contour exists yet and is applied at the next build. It
		// is passed on without any range check, so zero or negative values reach the contour map.
		contourcount = val;
		if (contour != null)
		{
			contour.setContourCount(contourcount);
			fireModelChanged();
		}
	}

	/**
	 * Įkrauna papildomus duomenis iš selektoriaus.
	 *
	 * @exception Exception
	 */

	protected void plusData(ProgressWatcher pw) throws Exception
	{
		super.plusData(pw);
		matrix = getNormalizedMatrix();
		if (soften5x5)
			matrix.soften5x5();
		if (soften3x3)
			matrix.soften3x3();
		matrix.normalize();
		contour = new ContourMap(new PlaneMapper2D(), matrix);
		contour.setContourCount(contourcount);
		fireModelChanged();
	}

	/**
	 * Nuima nuo grafiko tam tikrą duomenų rinkinį.
	 *
	 * @exception Exception
	 */

	protected void minusData(ProgressWatcher pw) throws Exception
	{
		super.minusData(pw);
		matrix = getNormalizedMatrix();
		if (soften5x5)
			matrix.soften5x5();
		if (soften3x3)
			matrix.soften3x3();
		matrix.normalize();
		contour = new ContourMap(new PlaneMapper2D(), matrix);
		contour.setContourCount(contourcount);
		fireModelChanged();
	}

	/**
	 * Grąžina kontūrų žemėlapį.
	 * 
	 * @return kontūrų žemėlapis
	 */

	public ContourMap getContour()
	{
		// Built lazily on first request. Unlike the other rebuilds, this does not fire a model
		// change.
		if (contour != null)
			return contour;
		matrix = getNormalizedMatrix();
		if (soften5x5)
			matrix.soften5x5();
		if (soften3x3)
			matrix.soften3x3();
		matrix.normalize();
		contour = new ContourMap(new PlaneMapper2D(), matrix);
		contour.setContourCount(contourcount);
		return contour;
	}

	/**
	 * Grąžina kontūrų skaičių.
	 * 
	 * @return kontūrų skaičius
	 */

	public int getContourCount()
	{
		return contourcount;
	}

	/**
	 * Grąžina būseną 3x3.
	 * 
	 * @return būsena 3x3
	 */

	public boolean getSoften3x3()
	{
		return soften3x3;
	}

	/**
	 * Grąžina būseną 5x5.
	 * 
	 * @return būsena 5x5
	 */

	public boolean getSoften5x5()
	{
		return soften5x5;
	}

	/**
	 * Kontūrų grafiko valdymo sąsaja.
	 */

	private class SurSpecificGraphDataPanel extends SpecificGraphDataPanel
	{

		/**
		 * Pažymėtas - 3x3 extremumai mažinami.
		 */

		private final JCheckBox soften3x3FlagCheckBox = new JCheckBox("Soften3x3");

		/**
		 * Pažymėtas - 5x5 extremumai mažinami.
		 */

		private final JCheckBox soften5x5FlagCheckBox = new JCheckBox("Soften5x5");

		/**
		 * Kontūrų skaičiaus etiketė.
		 */

		private final JLabel contourLabel = new JLabel("Contours");

		/**
		 * Kontūrų skaičiaus parodymas.
		 */

		private final JTextField contourTextField = new JTextField(20);

		/**
		 * Rodomi kontūrų grafiko duomenys.
		 */

		private ContourGraphData currcontourGraphData;

		/**
		 * Konstraktorius.
		 * 
		 * @param contourGraphData
		 */

		SurSpecificGraphDataPanel(ContourGraphData contourGraphData)
		{
			this.currcontourGraphData = contourGraphData;
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();

			setLayout(layout);
			contourTextField.setText(String.valueOf(contourGraphData.contourcount));
			// Pinning the minimum size to the preferred size stops GridBagLayout from shrinking
			// the field when space runs short.
			contourTextField.setMinimumSize(contourTextField.getPreferredSize());
			soften3x3FlagCheckBox.setSelected(contourGraphData.soften3x3);
			soften5x5FlagCheckBox.setSelected(contourGraphData.soften5x5);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.5;
			c.weighty = 0.5;
			c.anchor = GridBagConstraints.WEST;
			add(contourLabel);
			// setConstraints stores a copy, so the same constraints object can be reused for each
			// component.
			layout.setConstraints(contourLabel, c);
			c.gridx = 1;
			c.gridy = 0;
			layout.setConstraints(contourTextField, c);
			add(contourTextField);
			c.gridx = 0;
			c.gridy = 1;
			layout.setConstraints(soften3x3FlagCheckBox, c);
			add(soften3x3FlagCheckBox);
			c.gridx = 0;
			c.gridy = 2;
			layout.setConstraints(soften5x5FlagCheckBox, c);
			add(soften5x5FlagCheckBox);
			setAction();
		}

		/**
		 * Nustato veiksmus.
		 */

		private void setAction()
		{
			soften3x3FlagCheckBox.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					soften3x3FlagAction();
				}
			});
			soften5x5FlagCheckBox.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					soften5x5FlagAction();
				}
			});
			contourTextField.addFocusListener(new FocusListener()
			{

				public void focusGained(FocusEvent e)
				{
				}

				public void focusLost(FocusEvent e)
				{
					contourChanged();
				}
			});
		}

		/**
		 * Pažymėjus - 3x3 extremumai mažinami.
		 */

		public void soften3x3FlagAction()
		{
			// Only the check boxes are kept mutually exclusive here. The model changes in
			// updateGraphComponents.
			if (soften3x3FlagCheckBox.isSelected())
				soften5x5FlagCheckBox.setSelected(false);
		}

		/**
		 * Pažymėjus - 5x5 extremumai mažinami.
		 */

		public void soften5x5FlagAction()
		{
			if (soften5x5FlagCheckBox.isSelected())
				soften3x3FlagCheckBox.setSelected(false);
		}

		/**
		 * Neteisingą kontūrų skaičių pakeičia esama reikšme.
		 */

		public void contourChanged()
		{
			// Runs on focus loss. Text that does not parse as an integer, including text with
			// spaces, is reset to the current count. A valid new number stays in the field until
			// the components are updated.
			if (!contourTextField.getText().equals(String.valueOf(currcontourGraphData.contourcount)))
			{
				try
				{
					Integer.parseInt(contourTextField.getText());
				}
				catch (NumberFormatException ne)
				{
					contourTextField.setText(String.valueOf(currcontourGraphData.contourcount));
					return;
				}
			}
		}

		/**
		 * Grafikui priskiriamas naujas objekas.
		 *
		 * @param graphData grafiko objektas
		 */

		protected void setGraphData(GraphData graphData)
		{
			// Any other GraphData type throws ClassCastException here.
			ContourGraphData contourGraphData = (ContourGraphData) graphData;
			this.currcontourGraphData = contourGraphData;
			contourTextField.setText(String.valueOf(contourGraphData.contourcount));
			soften3x3FlagCheckBox.setSelected(contourGraphData.soften3x3);
			soften5x5FlagCheckBox.setSelected(contourGraphData.soften5x5);
		}

		/**
		 * Grąžinama loginė reikšmė, nurodanti ar konkrečiame objekte pasikeitė
		 * duomenys.
		 *
		 * @return loginė reikšmė
		 */

		protected boolean isGraphComponentsChanged()
		{
			// Unparseable text counts as no change to the contour count, so an invalid entry alone
			// never marks the panel as changed.
			boolean couChanged = false;
			try
			{
				int cou = Integer.parseInt(contourTextField.getText());
				couChanged = cou != currcontourGraphData.getContourCount();
			}
			catch (NumberFormatException e)
			{
			}
			return soften3x3FlagCheckBox.isSelected() != currcontourGraphData.getSoften3x3()
					|| soften5x5FlagCheckBox.isSelected() != currcontourGraphData.getSoften5x5() || couChanged;
		}

		/**
		 * Atnaujinamos komponentės.
		 */

		protected void updateGraphComponents()
		{
			try
			{
				int cou = Integer.parseInt(contourTextField.getText());
				if (cou != currcontourGraphData.getContourCount())
					currcontourGraphData.setContourCount(cou);
			}
			catch (NumberFormatException e)
			{
			}

			// The 3x3 box is applied before the 5x5 box. If 3x3 gets switched on, the 5x5 flag is
			// cleared inside that call, so the next comparison already matches and does nothing.
			if (soften3x3FlagCheckBox.isSelected() != currcontourGraphData.getSoften3x3())
				currcontourGraphData.setSoften3x3(soften3x3FlagCheckBox.isSelected());
			if (soften5x5FlagCheckBox.isSelected() != currcontourGraphData.getSoften5x5())
				currcontourGraphData.setSoften5x5(soften5x5FlagCheckBox.isSelected());
		}
	}
}
