package ice.iblite;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

//value,flag list parsed from a coords-like string
final class CoordsList
{
	//value of the last parsed token
	private int value;
	
	//flag of value type: (0 pixel, 1 percentage, 2 relative)
	private int flag;
	private int values[], flags[];
	
	/**
	 * For example, "10, 20%, 3*" gives flags {0, 1, 2}.
	 */
	CoordsList(String s) {
		StringTokenizer st=new StringTokenizer(s, " \t\n\r,");
		// Array length comes from the token count, so runs of separators never make empty entries.
		int count=st.countTokens();
		values=new int[count];
		flags=new int[count];
		try {
			int i=0;
			while(st.hasMoreElements()) {
				//parse token
				parseToken(st.nextToken());
				//store
				values[i]=value;
				flags[i]=flag;
				i++;
			}
		}
		catch(NoSuchElementException e) {
			System.out.println(e);
		}
	}
	
	//parse src to get value and flag
	private void parseToken(String src) {
		int val=Tag.parseDecimal(src);
		//Make sure that percentage processed first!!!
		if(src.indexOf("%")!=-1) {
			//percentage
			value=val;
			flag=1;
		}
		else if(src.indexOf("*")!=-1) {
			//interpret as a relative width
			value=val; 
			flag=2;
			// A relative value of 0 becomes 1, so it still takes a share.
			if(value==0) value++;
		}
		else {
			flag=0;
			value=val; //pixel
		}
	}

	int[] getValues()
	{
		// This returns the internal array, so callers share the list's own data.
		return values;
	}
	
	int[] getFlags()
	{
		return flags;
	}
	
	int getValue(int i)
	{
		return values[i];
	}
	
	int getFlag(int i)
	{
		return flags[i];
	}
	
	int size()
	{
		return values.length;
	}
}
