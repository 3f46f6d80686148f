/*
 * Format entry whose data class is loaded on demand through a MetaIndex and then cached.
 */
package sama.dataset.meta;

public abstract class MetaFormatEntry extends MetaDataEntry
{
	protected Class dataClass;
	protected String dataClassName;
	
	protected MetaFormatEntry(String dataClassName)
	{
		super();
		this.dataClassName=dataClassName;
	}
	
	public final Class getDataClass(MetaIndex metaIndex, Class defaultClass)
	{
		// The cached class wins; with no class name the default is returned and nothing is cached.
		if(dataClass != null) return(dataClass);
		
		if(dataClassName==null) return(defaultClass);
		
		dataClass=metaIndex.loadClass(dataClassName, defaultClass);
		
		return(dataClass);
	}
	
	public final Class getClassFormName(MetaIndex metaIndex, String dataClassName, Class defaultClass)
	{
		// Always reloads by the given name and overwrites the cached class.
		dataClass=metaIndex.loadClass(dataClassName, defaultClass);
		
		return(dataClass);
	}
	
	protected final Class getDataClass()
	{ return(dataClass); }
}
