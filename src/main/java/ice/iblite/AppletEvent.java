package ice.iblite;

import java.awt.Dimension;
import java.net.URL;

//An event id with an optional size, or an optional URL and target.
class AppletEvent 
{
	/**
	 * Only the fields of the constructor used are set. The rest stay null.
	 */
	int id;
	Dimension d;
	URL url;
	String target;
	
	AppletEvent( int id )
	{
		this.id = id;	
	}
	
	AppletEvent( int id, Dimension d )
	{
		this.id = id;
		this.d = d;
	}

	AppletEvent( int id, URL url, String target )
	{
		this.id = id;
		this.url = url;
		this.target = target;	
	}
	

}
