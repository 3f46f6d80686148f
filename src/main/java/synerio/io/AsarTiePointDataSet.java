/*
 * Builds a grid of latitude and longitude tie points tied to image sample and line positions,
 * stored row by row in the inherited arrays so that point (row r, column c) sits at
 * r*tiedSamplesPerLine+c. There are three ways to fill it: every record of the geolocation grid
 * ADS, a 2x3 grid of corner values from the ASAR header, or a 3x3 grid from the wave
 * processing-parameters record. AsarSphRecord.getTiePointDataSet picks between the first two.
 * Image positions start at 1.
 */
package synerio.io;

import java.awt.Rectangle;
import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.GeographicTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

public class AsarTiePointDataSet extends GeographicTiePointDataSet {

    /**
     * Each ADS record adds one tie row from its last-line points, and the first record also adds
     * the row above it. That gives one more row than there are records.
     */
    public AsarTiePointDataSet(DataFileFormatEntry entry, DataSetLocation dsl) throws IOException {
        super(entry, dsl, getImageArea(dsl));
        int numDSRs = dsl.getRecordCount();
        DataSetRecord dsr = newDataSetRecord();
        tiedLineCount = numDSRs + 1; // first and last tie points
        tiedSamplesPerLine = dsr.getField("first_line_tie_points","samp_numbers").getElementCount();

        int n = tiedLineCount * tiedSamplesPerLine;
        latitudeTie = new double[n];
        longitudeTie = new double[n];
        xTie = new int[n];
        yTie = new int[n];

        int index = 0;
        int startLine = 1;
        String latField = "lats";
        String longField = "longs";
        String sampField = "samp_numbers";

        // The first pass (i == 0) reads record 1 for its first-line points, and later passes read
        // record i, so record 1 is read twice.
        dsr.setRecordIndex(1);
        for (int i = 0; i <= numDSRs; i++) {
            if (i > 0) dsr.setRecordIndex(i);
            int numLines = ((Number)dsr.getFieldValue("num_lines")).intValue();
            startLine += numLines;
            String filed;
            if (i == 0) {
                filed = "first_line_tie_points";
                startLine = 1;
            } else {
                filed = "last_line_tie_points";
            }
            for (int j = 0; j < tiedSamplesPerLine; j++, index++) {
                latitudeTie[index] = ((Number)dsr.getFieldValue(filed, latField, j)).doubleValue();
                longitudeTie[index] = ((Number)dsr.getFieldValue(filed, longField, j)).doubleValue();
                xTie[index] = ((Number)dsr.getFieldValue(filed, sampField, j)).intValue();
                yTie[index] = startLine;
            }
        }
    }

    // use sph
    public AsarTiePointDataSet(AsarImageDataSet image, AsarSphRecord sph) throws IOException {
        // Columns are at the near, mid and far samples, and rows at the first and last line. For
        // example, with 5000 pixels per line the columns are 1, 2500 and 5000, using integer
        // division.
        super(null, null, new Rectangle(1,1,image.getPixelsPerLine(),image.getLineCount()));
        tiedLineCount = 2;
        tiedSamplesPerLine = 3;
        int n = tiedLineCount * tiedSamplesPerLine;
        latitudeTie = new double[n];
        longitudeTie = new double[n];
        xTie = new int[n];
        yTie = new int[n];

        int index = 0;
        String[] lines   = new String[] {"first", "last"};
        String[] samples = new String[] { "near",  "mid",  "far"};
        int px = image.getPixelsPerLine();
        int[] sampNums = new int[] {1, px/2, px};
        int[] lineNums = new int[] {1, image.getLineCount()};
        for(int i=0;i<2;i++){
            for(int j=0;j<3;j++){
                // Field names are assembled from the position, for example "first_near_lat" or
                // "last_far_long".
                latitudeTie[index] = ((Number)sph.getFieldValue(lines[i]+"_"+samples[j]+"_lat" )).doubleValue();
                longitudeTie[index]= ((Number)sph.getFieldValue(lines[i]+"_"+samples[j]+"_long")).doubleValue();
                xTie[index] = sampNums[j];
                yTie[index] = lineNums[i];
                index++;
            }
        }
    }

    // use wave sph
    public AsarTiePointDataSet(AsarImageDataSet image, AsarWaveSphRecord sph) throws IOException {
        super(null, null, new Rectangle(1,1,image.getPixelsPerLine(),image.getLineCount()));
        tiedLineCount = 3;
        tiedSamplesPerLine = 3;
        int n = tiedLineCount * tiedSamplesPerLine;
        latitudeTie = new double[n];
        longitudeTie = new double[n];
        xTie = new int[n];
        yTie = new int[n];

        // Reads record 1 of the processing-parameters ADS, which gives the three tie rows and
        // their line numbers.
        DataSetRecord dsr = sph.getProcessingParametersAdsr(image);

        int index = 0;
        int lineNumber = 0;
        String latField = "lats";
        String longField = "longs";
        String sampField = "range_samp_nums";
        String[] filed = new String[] {"first","mid","last"};
        for (int i = 0; i < 3; i++) {
            String f = filed[i];
            switch(i){
            case 0:
                lineNumber = 1;
                break;
            case 1:
                lineNumber = ((Number)dsr.getFieldValue("mid_range_line_nums")).intValue();
                break;
            case 2:
                lineNumber = ((Number)dsr.getFieldValue("last_line_num")).intValue();
                break;
            }
            String pnam = f+"_line_tie_points";
            for (int j = 0; j < tiedSamplesPerLine; j++, index++) {
                // A NullPointerException only logs the point's position and field names; that
                // point keeps the default 0 values in all four arrays, and the loop goes on.
                try {
                    latitudeTie[index] = ((Number)dsr.getFieldValue(pnam, latField, j)).doubleValue();
                    longitudeTie[index] = ((Number)dsr.getFieldValue(pnam, longField, j)).doubleValue();
                    xTie[index] = ((Number)dsr.getFieldValue(pnam, sampField, j)).intValue();
                    yTie[index] = lineNumber;
                }catch(NullPointerException ne){
                    Debug.printStackTrace(ne);
                    Debug.println("Line : "+i+" samp "+j);
                    Debug.println(pnam);
                    Debug.println(latField);
                    Debug.println(longField);
                    Debug.println(sampField);
                }
            }
        }
    }
    
    /**
     * Left empty, so this check never throws.
     */
    protected void checkNoLocationAllowed() throws IOException {
    }
    
    /**
     * This method is static because it runs inside the super() argument, before the object exists.
     * It returns null when reading the header fails.
     */
    private static Rectangle getImageArea(DataSetLocation dsl) {
        AsarSphRecord sph = (AsarSphRecord)((PdsProductFile)dsl.getDataFile()).getSph();
        try {
            return new Rectangle(1, 1, sph.getPixelsPerLine(dsl), sph.getNumberOfLines(dsl));
        } catch (IOException e) {
            return null;
        }
    }
}
