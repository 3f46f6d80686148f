/*
 * Builds RA-2 datasets like a plain DataSet. The difference is that getDataViewers appends the
 * viewer class named in waveformViewer to whatever viewers the parent returns, logging each step
 * through Debug.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

/**
 * RA-2 dataset handling class, adding a waveform viewer to the default viewers.
 *   
 */

public class Ra2DataSet 
    extends DataSet 
{
    public Ra2DataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
        Debug.println("Ra2DataSet.Ra2DataSet :  called  ");
    }

	/**
	 * The viewer is given as a fully qualified class name, which appendDataViewers receives along
	 * with the parent's classes.
	 */
	static String[] waveformViewer={"sama.dataset.gui.WaveformViewer"};
	
    public Class[] getDataViewers()
    {
		Debug.println("Ra2DataSet.getDataViewers :  called  ");
		
		Debug.println("Ra2DataSet.getDataViewers : super.getDataViewers : "+super.getDataViewers());
		
		Debug.println("Ra2DataSet.getDataViewers : waveformViewer");
		return appendDataViewers(super.getDataViewers(), 	waveformViewer);
    }
	   
}
