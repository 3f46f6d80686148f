/*
 * Axis mapper built on the chart library's MathAxisMapper; its only change is createScale, which
 * returns a MegaAxisScale tied to this mapper and its range. The formatKey and setNumberFormat
 * overrides just delegate to the parent classes.
 */
package sama.gui.swing.plot;

import java.text.NumberFormat;

import lt.selmera.chart.AxisScale;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.mapper.MathAxisScale;
import lt.selmera.chart.mapper.NormalizedMathRange;

public class MegaAxisMapper extends MathAxisMapper {
	
	public MegaAxisMapper() {}
	
	public MegaAxisMapper(double min, double max) {
		super(min, max);
	}
	
	public String formatKey(Object key) {
		return super.formatKey(key);
	}

	protected AxisScale createScale()
	{
		return new MegaAxisScale(this, range);
	}
	
	public static class MegaAxisScale extends MathAxisScale {
		
		final int[] exponents;
		final String[] modifiers;
		
		private final MegaAxisMapper mapper;
		
		public MegaAxisScale(MegaAxisMapper mapper, NormalizedMathRange range) {
			super(range);
			
			this.mapper = mapper;
			
			// Parallel arrays matched by index, so exponent 3 pairs with "K" and exponent 0 with
			// the empty modifier.
			this.exponents = new int[] { -3, 0, 3, 6 };
			this.modifiers = new String[] { "m", "", "K", "M" };
		}

		protected String formatKey(double value)
		{
			return super.formatKey(value);
		}

		public void setNumberFormat(NumberFormat ft)
		{
			super.setNumberFormat(ft);
		}
			
	}
	
}
