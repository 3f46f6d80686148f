/*
 * Rectangular clickable map area whose corners may be given in either order or as percentages.
 */
package ice.iblite;

class AreaRect extends  AreaShape 
{
	private int x1;
	private int y1;
	private int x2;
	private int y2;

	AreaRect( int x1, int y1, int x2, int y2, String link, String linkTargetFrame )
	{
		super( link, linkTargetFrame );
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}


	public boolean isInside( int px, int py, int w, int h )
	{
		int x1 = this.x1;
		int y1 = this.y1;
		int x2 = this.x2;
		int y2 = this.y2;
		int i;
		
		// A negative corner is a percentage, e.g. x1 -25 with w 400 gives 100.
		if( this.x1 < 0 ) x1 = -w * this.x1 / 100;
		if( this.y1 < 0 ) y1 = -h * this.y1 / 100;
		if( this.x2 < 0 ) x2 = -w * this.x2 / 100;
		if( this.y2 < 0 ) y2 = -h * this.y2 / 100;
		
		//sort the numbers out.
		if( x1 > x2 )
		{
			// After the swaps x1 <= x2 and y1 <= y2, so the range checks below work.
			i = x1;
			x1 = x2;
			x2 = i;
		}
		if( y1 > y2 )
		{
			i = y1;
			y1 = y2;
			y2 = i;
		}
		
		
		// Bounds are inclusive, so points on the border are inside.
		if( px < x1 || px > x2 ) return false;
		if( py < y1 || py > y2 ) return false;

		return true;
	}


}
