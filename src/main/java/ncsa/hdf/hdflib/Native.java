package ncsa.hdf.hdflib;

import glguerin.io.Pathname;
import glguerin.util.MacPlatform;

import java.io.File;

public class Native {

private Native() {}

/**
 * Both flags are computed once, when the class loads.
 */
private static boolean isMac = MacPlatform.isMRJ();
private static boolean isWin = System.getProperty("os.name").toLowerCase().startsWith("win");

/**
Returns the native file path, if any is needed.
@param javaFileName The filename.  Cannot be null, and cannot be empty.
@return The native file path.
*/
public static String nativeFilePath(String javaFileName)
{
	// Windows is tested before Mac, and its backslashes are turned into forward slashes.
	if (isWin)
		return javaFileName.replace('\\','/');
	else if (isMac)
		return nativeFilePath(new File(javaFileName));
	else
	{
		return javaFileName;
	}
}

/**
@param file the file
@return The native file path.
*/
public static String nativeFilePath(File file)
{
    String path = file.getAbsolutePath();
	if (isWin)
		return path.replace('\\','/');
	else if (isMac)
	{
		Pathname macPath = new Pathname(file); 
		return macPath.getPath();
	}
	else
	{
		return path;
	}
}


/**
@param nativeFileName The filename.	 Cannot be null, and cannot be empty.
@return The Java file path.
*/
public static String javaFilePath(String nativeFileName)
{
	// Only Mac paths are converted. On every other platform, including Windows, the name is
	// returned unchanged.
	if (isMac)
	{
		Pathname macPath = new Pathname(); 
		macPath.addPath(nativeFileName);
		String javaPath = macPath.getPath();
        return javaPath;
	}
	else
	{
		return nativeFileName;
	}
}

}
