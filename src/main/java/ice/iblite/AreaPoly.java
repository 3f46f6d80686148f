package ice.iblite;

import java.util.Vector;

class AreaPoly extends AreaShape 
{
	private Vector vertices;

	AreaPoly( String link, String linkTargetFrame )
	{
		super( link, linkTargetFrame );
		vertices = new Vector();
	}

	public void addVertex( int x, int y )
	{
		AreaPolyVertex vertex = new AreaPolyVertex( x, y );
		vertices.addElement( vertex );
	}
	
	//Counts the polygon edges that lie at or above the point's column.
	public boolean isInside( int px, int py, int w, int h )
	{
		// Vertices are used as given and w and h are ignored, so there is no percentage scaling.
		// With no vertices the count stays 0 and the result is false.
		int len = vertices.size();
		int num = 0;
		AreaPolyVertex v1, v2;
		int x1, y1, x2, y2;
		
		for( int i=0; i<len; i++ )
		{
			v1 = (AreaPolyVertex)vertices.elementAt(i);
			x1 = v1.x;
			y1 = v1.y;
		
			// The last vertex pairs with the first to close the polygon.
			if( i == len-1 )
				v2 = (AreaPolyVertex)vertices.elementAt(0);
			else
				v2 = (AreaPolyVertex)vertices.elementAt(i+1);
		
			x2 = v2.x;
			y2 = v2.y;
		
			if( (px >= x1  &&  px < x2) || (px >= x2  &&  px < x1) )
			{
				if( x2 == x1 ) continue;	//will cause divide by zero error.
				// Y of the edge at px, truncated by integer division, e.g. edge (0,0)-(10,5) at px
				// 4 gives 2.
				int val = (px-x1) * (y2-y1) / (x2-x1) + y1;
				if( val <= py ) num++;
			}	
			
		}
		
		if( (num&1) == 1 ) return true;	//if odd number then its in the polygon.

		return false;
	}


}
