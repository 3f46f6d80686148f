/*
 * Scrollable version of MegaAxisMapper: it extends ScrollableMathAxisMapper, and createScale
 * returns its own nested MegaAxisScale over the current range. formatKey in both the mapper and
 * the scale only delegates to the parent class.
 */
package sama.gui.swing.plot;

import lt.selmera.chart.AxisScale;
import lt.selmera.chart.mapper.MathAxisScale;
import lt.selmera.chart.mapper.NormalizedMathRange;
import lt.selmera.chart.mapper.ScrollableMathAxisMapper;

public class MegaScrollableMathAxisMapper extends ScrollableMathAxisMapper {
	
	public MegaScrollableMathAxisMapper(double rangeMin, double rangeMax) {
		super(rangeMin, rangeMax);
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
		
		private final MegaScrollableMathAxisMapper mapper;
		
		public MegaAxisScale(MegaScrollableMathAxisMapper mapper, NormalizedMathRange range) {
			super(range);
			
			this.mapper = mapper;
			
			// Matched by index with modifiers, so exponent -3 pairs with "m" and exponent 6 with
			// "M".
			this.exponents = new int[] { -3, 0, 3, 6 };
			this.modifiers = new String[] { "m", "", "K", "M" };
		}

		protected String formatKey(double value) {
			return super.formatKey(value);
		}
	}
}
