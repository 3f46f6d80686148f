/*
 * Integer codes for alignment, orientation and paint type. Horizontal and vertical alignments
 * reuse the values 2 and 3, so their meaning depends on the axis being aligned.
 */
package lt.selmera.chart;

public interface StylesheetConstants  {

	/** Attribute alignments
	 */
	public final int ALIGN_LEFT=2;
	public final int ALIGN_RIGHT=3;
	public final int ALIGN_CENTER=1;

	public final int ALIGN_TOP=2;  //vertical
	public final int ALIGN_BOTTOM=3; //vertical

	public final int ORIENTATION_HORIZONTAL=0;
	public final int ORIENTATION_VERTICAL=1;

	/** Paint types */
	public final int GRADIENT_PAINT=2;
	public final int FILL_PAINT=3;

}
