package ice.iblite;

/**
 * Subclasses override isInside. A shape that does not override it matches no point.
 */
abstract class AreaShape
{
	private String link;
	private String linkTargetFrame;

	AreaShape( String link, String linkTargetFrame )
	{
		this.link = link;
		this.linkTargetFrame = linkTargetFrame;
	}
	
	//w and h are the size of the containing block, used for percentage coordinates.
	boolean isInside( int x, int y, int w, int h )
	{
		return false;		//do nothing, re-implemented by derived objects.
	}

	String getLink()
	{
		return link;
	}
	
	
	String getLinkTargetFrame()
	{
		return linkTargetFrame;
	}

}
