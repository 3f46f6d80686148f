/*
 * Loads map line segments from a binary index stream (.ndx) and a data stream (.dat) once, in the
 * static initializer, into static per-segment latitude and longitude arrays that every MapData
 * instance shares. Each instance passes those arrays to GraphData and draws them as filled
 * polygons. The input base name comes from the system property sama.mapdata.file as a file path,
 * or otherwise from sama.mapdata.resource as a resource name, and the suffixes .ndx and .dat are
 * appended to it. writeMapData writes the same layout back out, computing each segment's bounding
 * box with calculateBoundingBox.
 */
package sama.dataset.gui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import sama.gui.plot.GraphData;
import sama.util.Debug;
import sama.util.ResourceLoader;

/**
 * Ad-hoc class to return an array of X,Y data points
 * to be used by plot engines capable of handling such.
 *
 *  IMPLEMENTATION NOTE: the map segments are read once into static arrays
 *  and shared by all MapData objects. */

public class MapData extends GraphData {
    /**
     * Number of segments loaded; it is set to 0 when reading or writing fails.
     */
    private static int segments = 0;
    private static float[][] lats;
    private static float[][] lons;

    static {
        try {
            String mapNdiFile = null;
            mapNdiFile = System.getProperty("sama.mapdata.file");

            if (mapNdiFile != null) {
                readMapData(mapNdiFile);
            } else {
                String mapResource = System.getProperty("sama.mapdata.resource",
                                                        "/resources/sama/map");
                readMapData(new DataInputStream(ResourceLoader.getStream(mapResource+".ndx")),
                            new DataInputStream(ResourceLoader.getStream(mapResource+".dat")));
            }
        }  catch (Throwable t) {
            Debug.printStackTrace(t);
        }
    }

    public MapData() {
        // Longitudes are passed as the X data and latitudes as the Y data, and every instance gets
        // the same shared arrays.
        super(lons,lats);
        setConnectedStyle(FILLED_POLYGON);
    }

    /**
     * Opens base.ndx and base.dat. If either cannot be opened, it closes whichever one did open
     * and leaves zero-length arrays, so the constructor still receives non-null data.
     */
    private static void readMapData(String base) {
        FileInputStream ndx = null;
        FileInputStream dat = null;
        try {
            ndx = new FileInputStream(base+".ndx");
            dat = new FileInputStream(base+".dat");
        } catch (IOException ex) {
            Debug.printStackTrace(ex);
            try {
                if (ndx != null) {
                    ndx.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (dat != null) {
                    dat.close();
                }
            } catch (IOException ioe) {
            }
            segments = 0;
            lons = new float[0][];
            lats = new float[0][];
            return;
        }
        readMapData(new DataInputStream(ndx),new DataInputStream(dat));
    }

    /**
     * The index starts with an int segment count, followed by one 24-byte record per segment. The
     * data stream holds lat,lon float pairs, segment after segment. Both streams are closed when
     * reading ends.
     */
    private static void readMapData(DataInputStream ndx,DataInputStream dat) {
        float latlon[] = new float[4];
        int[] N = null;
        try {
            segments = ndx.readInt();
            // Point counts from the first pass over the index, used to size each segment's arrays
            // in the second pass.
            N = new int[segments];
            Debug.println("Segments :"+segments);
            // index record: file offset, point count, bounding box
            for (int i=0;i<segments; i++) {
                ndx.readInt(); // file offset, not used
                N[i] = ndx.readInt();
                // The bounding box is read only to move through the record, then overwritten by
                // the next segment's values.
                latlon[0] = ndx.readFloat();
                latlon[1] = ndx.readFloat();
                latlon[2] = ndx.readFloat();
                latlon[3] = ndx.readFloat();
            }
            lons = new float[segments][];
            lats = new float[segments][];
            for (int i=0;i<segments; i++) {
                lons[i] = new float[N[i]];
                lats[i] = new float[N[i]];
                for (int j=0; j<N[i]; j++) {
                    // Each point is stored latitude first, then longitude, the same order
                    // writeMapData uses.
                    lats[i][j] = dat.readFloat();
                    lons[i][j] = dat.readFloat();
                }
            }
        } catch (IOException ex) {
            Debug.printStackTrace(ex);
            segments = 0;
        } finally {
            try {
                if (ndx != null) {
                    ndx.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (dat != null) {
                    dat.close();
                }
            } catch (IOException ioe) {
            }
        }
   }

    private static void writeMapData(DataOutputStream ndx,DataOutputStream dat) {
        try {
            int N;
            float[] latlon;
            ndx.writeInt(segments);
            // Byte offset of each segment in the data stream. Each point takes 8 bytes, so
            // segments of 10 and 5 points get offsets 0 and 80.
            int fptr = 0;
            Debug.println("Segments :"+segments);
            for (int i=0;i<segments; i++) {
                latlon = calculateBoundingBox(i);
                N = lats[i].length;
                ndx.writeInt(fptr);
                ndx.writeInt(N);
                ndx.writeFloat(latlon[0]);
                ndx.writeFloat(latlon[1]);
                ndx.writeFloat(latlon[2]);
                ndx.writeFloat(latlon[3]);
                fptr += N*8;
            }
            for (int i=0;i<segments; i++) {
                N = lats[i].length;
                System.out.println("Seg:"+i+"  "+N);
                for (int j=0; j<N; j++) {
                    dat.writeFloat(lats[i][j]);
                    dat.writeFloat(lons[i][j]);
                }
            }
        } catch (IOException ex) {
            Debug.printStackTrace(ex);
            segments = 0;
        } finally {
            try {
                if (ndx != null) {
                    ndx.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (dat != null) {
                    dat.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Starts every bound at the segment's first point and widens it over the rest, returning {lat
     * max, lat min, lon max, lon min}. For latitudes 1, 3, -2 the result holds 3 and -2. The
     * segment must have at least one point, because index 0 is read unconditionally.
     */
    private static float[] calculateBoundingBox(int segment) {
        // note: latlon[4]={lat_max,lat_min,lon_max,lon_min}
        float[] latlon = new float[] {
            lats[segment][0], lats[segment][0] , lons[segment][0] , lons[segment][0] };
        int N = lats[segment].length;
        for (int j=1; j<N; j++) {
            if (lats[segment][j] > latlon[0]) {
                latlon[0] = lats[segment][j];
            }
            if (lats[segment][j] < latlon[1]) {
                latlon[1] = lats[segment][j];
            }
            if (lons[segment][j] > latlon[2]) {
                latlon[2] = lons[segment][j];
            }
            if (lons[segment][j] < latlon[3]) {
                latlon[3] = lons[segment][j];
            }
        }
        return latlon;
    }

}
