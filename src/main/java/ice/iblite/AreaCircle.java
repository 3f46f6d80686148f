/*
 * Circular clickable map area that tests whether a point falls within its radius.
 */
package ice.iblite;

class AreaCircle extends AreaShape 
{
	private int ox;
	private int oy;
	private int radius;


	AreaCircle( int ox, int oy, int radius, String link, String linkTargetFrame )
	{
		super( link, linkTargetFrame );
		this.ox = ox;
		this.oy = oy;
		this.radius = radius;
		
	}

	public boolean isInside( int px, int py, int w, int h )
	{
		int ox = this.ox;
		int oy = this.oy;
		int r  = this.radius;
		
		// A negative value is a percentage of the block size, e.g. ox -50 with w 200 gives 100.
		if( this.ox < 0 ) ox = -w * this.ox / 100;
		if( this.oy < 0 ) oy = -h * this.oy / 100;
		if( this.radius < 0) r = -w * this.radius / 100;//a percentage radius is taken of w.
		
		int dx = ox - px;
		int dy = oy - py;
		// Squared distances avoid a square root, and a point exactly on the edge counts as inside.
		if( dx*dx + dy*dy > r * r ) return false;

		return true;
	}


}
