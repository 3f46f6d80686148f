/*
 * Writes per-cluster debug traces of pixel values at each calibration stage to text files, then
 * merges them into one file per cluster. The constructor builds one ClusterFileGroup per cluster.
 * Each group owns eight stage files plus a combined .dat file. writePixel appends a line to the
 * stage file chosen by type, and writeEndofBlock adds a blank separator line to all eight.
 * finishFiles copies each stage file into the combined file and closes the combined writers, so it
 * comes after all writes.
 */
package synerio.scia.level1c;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public final class SciaDebug
{

    /**
     * Stage codes select the target file in writePixel and also appear in each stage file's name,
     * e.g. LEAKAGE gives the "_2_" part.
     */
    protected static final int NO_CALS      = 0;
    protected static final int MEM_EFF      = 1;
    protected static final int LEAKAGE      = 2;
    protected static final int PPG          = 3;
    protected static final int ELATON       = 4;
    protected static final int STRAYLIGHT   = 5;
    protected static final int POLARISATION = 6;
    protected static final int RADIOMETRIC  = 7;

    /**
     * Indexed from zero by cluster id, while writePixel and writeEndofBlock take a one-based
     * cluster number and subtract one, so cluster number 1 uses index 0 and the files out/C0_*.
     */
    private final ClusterFileGroup[] clusterFileGroup;

    /**
     * Creates every stage file and the combined file for clusters 0 to no_of_clus-1 at once,
     * truncating earlier contents; an I/O failure on any file aborts construction.
     */
    protected SciaDebug(int no_of_clus) throws IOException
    {
	this.clusterFileGroup = new ClusterFileGroup[no_of_clus] ;

	for (int i=0; i<no_of_clus; i++){
	    if (clusterFileGroup[i] != null) {
		throw (new RuntimeException("Debug File already run :" + i));
	    }
	    clusterFileGroup[i] = new ClusterFileGroup(i);
	}
    }

    /**
     * Appends the line " pixel_id lambda pixel " to the stage file chosen by type; a type outside
     * 0..7 matches no case and writes nothing. clusNo must lie between 1 and the cluster count, or
     * the array access throws. Example: writePixel(3.5, 240.0, 12, PPG, 2) appends " 12 240.0 3.5
     * \n" to out/C1_3_.txt.
     */
    protected void writePixel(double pixel, double lambda, int pixel_id, int type, int clusNo) throws IOException {
	switch (type){
	case NO_CALS :
	    clusterFileGroup[clusNo-1].no_calFileWriter.write(" "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;

	case MEM_EFF :
	    clusterFileGroup[clusNo-1].mem_effFileWriter.write(" "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;

	case LEAKAGE:
	    clusterFileGroup[clusNo-1].leakageFileWriter.write( " "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;

	case PPG :
	    clusterFileGroup[clusNo-1].ppgFileWriter.write(" "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;


	case ELATON:
	    clusterFileGroup[clusNo-1].elatonFileWriter.write( " "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;

	case STRAYLIGHT :
	    clusterFileGroup[clusNo-1].straylightFileWriter.write( " "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;

	case POLARISATION:
	    clusterFileGroup[clusNo-1].polarisationFileWriter.write( " "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;

	case RADIOMETRIC:
	    clusterFileGroup[clusNo-1].radiometricFileWriter.write( " "+pixel_id+" "+lambda+ " "  + pixel+" \n");
	    break;
	}
    }

    /**
     * Adds a blank line to all eight stage files of the cluster, so blocks of pixel lines stay
     * separated in the same way across stages.
     */
    protected void writeEndofBlock(int clusNo) throws IOException {
	clusterFileGroup[clusNo-1].no_calFileWriter.write("\n");
	clusterFileGroup[clusNo-1].mem_effFileWriter.write("\n");
	clusterFileGroup[clusNo-1].leakageFileWriter.write("\n");
	clusterFileGroup[clusNo-1].ppgFileWriter.write("\n");
	clusterFileGroup[clusNo-1].elatonFileWriter.write("\n");
	clusterFileGroup[clusNo-1].straylightFileWriter.write("\n");
	clusterFileGroup[clusNo-1].polarisationFileWriter.write("\n");
	clusterFileGroup[clusNo-1].radiometricFileWriter.write("\n");
    }

    protected void finishFiles() throws IOException
    {
	for (int i=0; i<clusterFileGroup.length; i++){

	    // close on WazWriter does nothing, because each write has already closed its file, so the
	    // stage files are complete on disk before they are copied below.
	    clusterFileGroup[i].no_calFileWriter.close();
	    clusterFileGroup[i].mem_effFileWriter.close();
	    clusterFileGroup[i].leakageFileWriter.close();
	    clusterFileGroup[i].ppgFileWriter.close();
	    clusterFileGroup[i].elatonFileWriter.close();
	    clusterFileGroup[i].straylightFileWriter.close();
	    clusterFileGroup[i].polarisationFileWriter.close();
	    clusterFileGroup[i].radiometricFileWriter.close();

	    // Stage files are copied in this order, with elaton ahead of ppg, each followed by a
	    // newline.
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].no_calFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].mem_effFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].leakageFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].elatonFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].ppgFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].straylightFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].polarisationFile);
	    clusterFileGroup[i].writetoAll(clusterFileGroup[i].radiometricFile);

	    // The combined writer is the only one held open between calls, and closing it flushes the
	    // merged output.
	    clusterFileGroup[i].allFileWriter.close();
	}
    }

    /**
     * Writes by path, opening the file in append mode for every write and closing it straight
     * after, so no handle stays open and each write reaches the file before the next call.
     */
    final protected class WazWriter {
	private String fileName;
	public WazWriter(File file) throws IOException {

	    fileName=file.getAbsolutePath();
	    /* creates the file */
	    Writer w = new FileWriter(file);
	    /* Just to print a blank line in the file  */
	    w.write("\n");
	    w.close();
	}
	public void write(String text)
	    throws IOException {
	    PrintWriter w = new PrintWriter(new FileWriter(fileName,true));
	    w.write(text);
	    w.close();
	}
	public void close(){
	}
    }

    final protected class ClusterFileGroup
    {
	protected final int clus_id;
	protected final WazWriter no_calFileWriter;
	protected final WazWriter mem_effFileWriter;
	protected final WazWriter leakageFileWriter;
	protected final WazWriter ppgFileWriter;
	protected final WazWriter elatonFileWriter;
	protected final WazWriter straylightFileWriter;
	protected final WazWriter polarisationFileWriter;
	protected final WazWriter radiometricFileWriter;
	protected final File no_calFile;
	protected final File mem_effFile;
	protected final File leakageFile;
	protected final File ppgFile;
	protected final File elatonFile;
	protected final File straylightFile;
	protected final File polarisationFile;
	protected final File radiometricFile;
	protected final File allFile;
	protected final FileWriter allFileWriter;


	/**
	 * Stage file names join directory, cluster id, stage code and suffix, e.g. clus_id 0 with
	 * MEM_EFF gives out/C0_1_.txt; the out directory is not created here, so it must already
	 * exist.
	 */
	protected ClusterFileGroup (int clus_id) throws IOException  {

	    this.clus_id = clus_id;

	    String filename  = ".txt";
	    String directory = "out/C";

	    this.no_calFile =  new File(directory + clus_id + "_" +NO_CALS + "_" + filename);

	    this.mem_effFile = new File(directory + clus_id + "_" +MEM_EFF + "_" + filename);

	    this.leakageFile = new File(directory + clus_id + "_" +LEAKAGE + "_" + filename);

	    this.ppgFile =  new File(directory + clus_id + "_" +PPG + "_" + filename);

	    this.elatonFile = new File(directory + clus_id + "_" +ELATON + "_" + filename);

	    this.straylightFile =  new File(directory + clus_id + "_" +STRAYLIGHT + "_" + filename);

	    this.polarisationFile = new File(directory + clus_id + "_" + POLARISATION + "_" + filename);

	    this.radiometricFile = new File(directory + clus_id + "_" + RADIOMETRIC + "_" + filename);

	    this.no_calFileWriter    = new WazWriter(no_calFile);

	    this.mem_effFileWriter   = new WazWriter(mem_effFile);

	    this.leakageFileWriter   = new WazWriter(leakageFile);

	    this.ppgFileWriter       = new WazWriter(ppgFile);

	    this.elatonFileWriter    = new WazWriter(elatonFile);

	    this.straylightFileWriter = new WazWriter((straylightFile));

	    this.polarisationFileWriter = new WazWriter(polarisationFile);

	    this.radiometricFileWriter = new WazWriter(radiometricFile);

	    // Combined name is "out/C" + "lus" + id + ".dat", so cluster 3 gives out/Clus3.dat;
	    // FileWriter truncates it and keeps it open until finishFiles.
	    this.allFile = new File(directory+"lus"+clus_id+".dat");

	    this.allFileWriter =  new FileWriter(allFile);
	}
	/**
	 * Appends the full text of one stage file to the combined file, then a newline. It sizes the
	 * buffer from the file length and reads once; a short read only prints a notice and does not
	 * stop the copy.
	 */
	protected final void writetoAll (File file ) throws IOException
	{
	    FileReader fileReader = new FileReader(file);
	    int filelen  = (int) file.length();
	    char[] buf = new char[filelen] ;
	    if (fileReader.read(buf, 0, filelen) != filelen){
		System.out.println( " The file is not read fully");
	    }
	    this.allFileWriter.write(buf);
	    this.allFileWriter.write("\n");
	    fileReader.close();
	}
    }
}
