package sama.gui.plot;

/**
 * The binding of one coordinate of a graph data to an axis: the axis, the
 * element type of the value arrays, and whether the screen points must be
 * computed again (touched), because the values or the axis changed.
 */
public class AxisData
{
	/** the axis the values are drawn along, or null */
	protected GraphAxis axis;
	/** the class of the value arrays (e.g. double[].class), or null */
	protected Class type;
	/** true if the screen points must be computed again */
	protected boolean touched = true;

	private int axisTouchId;

	public AxisData() { }

	public void setAxis(GraphAxis axis)
	{
		this.axis = axis;
		touch();
	}

	/** takes the type of the value arrays from the first one that is not null */
	public void setArrayType(Object[] values)
	{
		type = null;
		if (values != null) {
			for (int i = 0; i < values.length && type == null; i++)
				if (values[i] != null) type = values[i].getClass();
		}
		touch();
	}

	public void touch() { touched = true; }

	public void untouch() { touched = false; }

	/** marks the data touched if the axis changed since the last check */
	public void checkTouchedAxis()
	{
		if (axis == null) return;
		if (axis.isTouchedSince(axisTouchId)) {
			axisTouchId = axis.getTouchId();
			touched = true;
		}
	}
}
