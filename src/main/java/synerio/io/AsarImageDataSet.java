package synerio.io;

import synerio.types.Utc;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.NoSuchElementException;

import pds.io.Dsd;
import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.image.ColorScale;
import sama.image.ComplexIntegerColorScale;
import sama.util.Debug;

public class AsarImageDataSet extends PdsImageDataSet {
    
    boolean computeMean;
    
    float meanSample;
    
    float standardDeviation;
    
    AsarSphRecord sph;
    
    int bytesPerSample;
    
    boolean signed;
    
    int pixelSize;
    
    public boolean complexData;
    
    /** Indicate that the data set has not yet been configured */
    private boolean configured = false;
    
    /** Pixel class to read header */
    public Class pixelClass;
    
    /** Create a new data set from the given file format entry and location */
    public AsarImageDataSet( DataFileFormatEntry entry, DataSetLocation loc )
            throws Throwable {
        super( entry, loc );
        loadStatistics();
    }
    
    /**
     * produces number of components currently 2 for complex 1 for
     * power
     */
    public int getComponentCount( int plane ) {
        if( complexData )
            return 2;
        else
            return 1;
    }
    
    /** Initialization for this class, common to all subclass constructors. */
    protected void initSubclass() throws IOException {
        super.initSubclass();
        signed = super.signed[ 0 ];
        pixelSize = super.pixelSize[ 0 ];
    }
    
    /** Get the extended information about the Image Data set, this is inherited */
    protected ImageDataSet.ImageSpecification initImageSpecification()
            throws java.io.IOException {
        // The specification depends on SPH values, so the SPH is loaded before any of them are
        // read.
        ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
        loadSph();
        String productType = ( ( PdsProductFile ) getDataFile() ).
                getMph().getProductType();
        // The first four characters of the product type are dropped, e.g. "ASA_IMG_1P" gives
        // "IMG_1P", and the rest is matched by prefix.
        String sarProductType = productType.substring( 4 );
        boolean isGeoProduct = sarProductType.startsWith( "IMG_1" ) ||
                sarProductType.startsWith( "APG_1" );
        bytesPerSample = sph.getBytesPerSample( location );
        complexData = sph.isComplexPixels( location );
        signed = sph.isSignedPixels( location );
        pixelClass = sph.getPixelClass( signed, bytesPerSample );
        // line size, from dsd available from location
        int pixelsPerLine = sph.getPixelsPerLine( location );
        // This is bytes per whole pixel: a complex pixel with 2-byte components gives 2 × 2 = 4.
        int pixelSize = getComponentCount() * bytesPerSample;
        // A value of -1 means the SPH gives no line length, so it is derived from the record size.
        // For example, dsrSize 10017 with 4-byte pixels gives (10017 - 17) / 4 = 2500 pixels.
        if( pixelsPerLine == -1 ) {
            // get the line size from the ds record size
            Dsd[] dsds = ( ( PdsProductFile ) location.
                    getDataFile() ).mdsDsd;
            Dsd dsd = ( ( PdsProductFile ) location.getDataFile() ).
                    getDsd( location );
            pixelsPerLine = ( dsd.dsrSize - 17 ) / pixelSize;
        }
        if( ! isGeoProduct ) {
            iSpec = new ImageDataSet.ImageSpecification( iSpec, pixelsPerLine, pixelSize,
                    signed );
        } else {
            iSpec = new ImageDataSet.TopDownImageSpecification( iSpec, pixelsPerLine,
                    pixelSize, signed );
        }
        return iSpec;
    }
    
    private void loadSph() throws java.io.IOException {
        sph = ( AsarSphRecord )
                ( ( PdsProductFile ) getDataFile() ).getSph();
    }
    
    /** Get a rectangular section of samples from the image. @param from, the
     Rectangle of samples, relative to top left of the image. @param
     data[] the buffer into which the pixels should be loaded. @param buffer, the index of
     the first byte to be set in data[]. @param bufferWidth, the width of a pixel window which
     is larger than the sample window to be used to adjust buffer for setting the image buffer of
     the requested window */
    public void getPixels( Rectangle from, byte[] data, int buffer,
                           int bufferWidth ) throws java.io.IOException {
        // While computeMean is set, each read also refreshes the statistics from the pixels just
        // loaded.
        super.getPixels( from, data, buffer, bufferWidth * pixelSize, 0 );
        if( computeMean )
            computeStatistics( from, data, buffer, bufferWidth );
    }
    
    public ColorScale getDefaultColorScale() {
        float mean = getMeanSample();
        // computeMean is still set after getMeanSample only when sampling found no usable
        // statistics. In that case the scale is built without a mean and deviation.
        if( computeMean ) {
            // the mean could not be computed
            if( complexData )
                return ColorScale.newComplexGreyScale(
                        bytesPerSample, signed );
            else
                return ColorScale.newGreyScale( pixelSize, signed );
        } else {
            if( complexData )
                return ColorScale.newComplexGreyScale(
                        bytesPerSample, signed,
                        getMeanSample(), getStandardDeviation() );
            else
                return ColorScale.newGreyScale( pixelSize,
                        signed, getMeanSample(), getStandardDeviation() );
        }
    }
    
    /** Get the mean sample value of the image. @return the meanSample of the image, computed by sampling across the
     image */
    private float getMeanSample() {
        if( computeMean )
            computeStatistics();
        return meanSample;
    }
    
    /** Get the standard deviation of the image. @return the standardDeviation, computed by sampling across the
     image */
    private float getStandardDeviation() {
        if( computeMean )
            computeStatistics();
        return standardDeviation;
    }
    
    /** Get the scene angle tie point data set. */
    public ImageTiePointDataSet getTiePointDataSet() {
        return sph.getTiePointDataSet( this );
    }
    
    /**
     * This sets the statistics only as a side effect: getPixels calls the four-argument
     * computeStatistics while computeMean is set. An IOException is rethrown unchecked, so callers
     * of getMeanSample can get NoSuchElementException.
     */
    private void computeStatistics() {
        // sample a few lines near the middle of the image
        final int s = 32; //block size
        // The read starts at the top of a 32-line block centred in the image. For 1000 lines, L =
        // (1000 - 32) / 2 = 484. Images shorter than 32 lines start at line 0.
        final int L = Math.max( 0, ( getLineCount() - s ) / 2 );
        // At most two lines are read, fewer only if the image has fewer lines.
        final int h = Math.min( 2, getLineCount() );
        final int w = pixelsPerLine;
        final int bufferWidth = h * w * pixelSize;
        byte[] data = new byte[ bufferWidth ];
        try {
            getPixels( new Rectangle( 0, L, w, h ), data, 0, w );
            return;
            
        } catch( java.io.IOException e ) {
            throw new NoSuchElementException(
                    "No Statistics Available" );
        }
    }
    
    private void computeStatistics( Rectangle from, byte[] data,
                                    int buffer, int bufferWidth ) {
        // from is larger than selected rectangle and so buffer cannot be
        // used unless adjusted
        
        final int h = from.height;
        final int lineLength = from.width;
        // This many bytes are skipped after each row, so p lands on the start of the next row in
        // data.
        final int wrapAround = ( bufferWidth - lineLength ) * pixelSize;
        // main statistics for computing mean and std.dev
        float sum = 0;
        float sumSq = 0;
        int p = buffer;
        float pixel = 0;
        int n = 0;
        for( int i = 0; i < h; i++ ) {
            for( int j = 0; j < lineLength; j++ ) {
                pixel = ( float ) getPixel( data, p, pixelSize, signed );
                // don't include zero values in statistics
                if( pixel != 0 ) {
                    sum += pixel;
                    sumSq += ( pixel * pixel );
                    n++;
                }
                p += pixelSize;
            }
            p += wrapAround;
        }
        if( n > 0 ) {
            meanSample = sum / n;
            standardDeviation = n > 1 ? ( float ) Math.sqrt( Math.max( 0f,
                    ( sumSq - sum * meanSample ) / ( n - 1f ) ) ) : 0f;
            // A zero deviation, as when every non-zero sample is equal, leaves computeMean set.
            // Every later getPixels then recomputes; fixStatistics exists to stop that.
            if( standardDeviation > 0 )
                computeMean = false;
        }
        Debug.println( "Mean :" + meanSample + " SD :" +
                standardDeviation + " n : " + n );
    }
    
    private void drawOver( Rectangle from, byte[] data,
                           Point at, int imageWidth ) {
        final int h = from.height;
        final int lineOffset = from.x * pixelSize;
        final int lineLength = from.width * pixelSize;
        final int oneLine = ( imageWidth * pixelSize );
        
        // This is the byte offset of pixel (at.x, at.y) in a buffer whose rows are imageWidth
        // pixels wide.
        int dataOffset = ( ( imageWidth * at.y ) + at.x ) * pixelSize;
        
        for( int i = 0; i < h; i++ ) {
            // left side
            setPixel( data, dataOffset, 0x46, pixelSize );
            // right side
            setPixel( data, dataOffset + ( pixelSize *
                    ( ( int ) ( ( float ) i * from.width / h ) ) ),
                    0x46, pixelSize );
            // next line down
            dataOffset += oneLine;
            
        }
        // draw the bottom line
        dataOffset -= oneLine;
        for( int i = 0; i < from.width; i++ ) {
            setPixel( data, dataOffset + ( i * pixelSize ), 0x46, pixelSize );
        }
    }
    
    protected void setFieldSizes( DataSetRecord dsr )
            throws java.io.IOException {
        // total number of pixel components Nx2 for complex
        int elementCount = pixelsPerLine * getComponentCount();
        Debug.println( "N=" + elementCount + " C=" + pixelClass +
                " S=" + bytesPerSample );
        // Field 4 holds pixelsPerLine × components elements of bytesPerSample each. For example,
        // 2500 complex pixels give 5000 elements.
        setFieldSize( dsr.getField( 4 ), elementCount,
                pixelClass, bytesPerSample );
    }
    
    public String getAcquisitionTimeString() {
        return super.getAcquisitionTimeString() + " (Zero Doppler)";
    }
    
    /** Set the value for the Value String */
    public String getPixelValueString( int pixelValue, int quantity ) {
        if( complexData ) {
            // The real and imaginary parts are unpacked from the one int value, using the
            // component size and signedness.
            long real = ComplexIntegerColorScale.getRealValue(
                    pixelValue, bytesPerSample, signed );
            long imag = ComplexIntegerColorScale.getImaginaryValue(
                    pixelValue, bytesPerSample, signed );
            // intensitiy is sqrt of sum of squares of real/imag
            int abs = ( int ) Math.sqrt(
                    ( real * real ) + ( imag * imag ) );
            return ( int ) real + ", " + ( int ) imag + " (" + abs + ")";
        } else {
            return super.getPixelValueString( pixelValue, quantity );
        }
    }
    
    /**
     * This uses sph as already loaded; loadSph is not called here. The statistics are marked as
     * needing computation unless the processing parameters ADS supplies them. An IOException is
     * logged and leaves computeMean set.
     */
    private final void loadStatistics() {
        PdsProductFile product = ( PdsProductFile ) getDataFile();
        computeMean = true;
        try {
            DataSetRecord mainAds =
                    sph.getProcessingParametersAdsr( this );
            if( mainAds != null ) {
                meanSample = ( ( Number ) mainAds.
                        getFieldValue( "output_statistics", "out_mean" )
                        ).floatValue();
                standardDeviation = ( ( Number ) mainAds.
                        getFieldValue( "output_statistics",
                        "out_std_dev" ) ).floatValue();
                Debug.println( "Mean " + meanSample + " SD " +
                        standardDeviation );
                dataSetTime = ( Utc ) mainAds.getFieldValue(
                        "first_zero_doppler_time" );
                // This is cleared only after mean, deviation and time have all been read from the
                // ADS.
                computeMean = false;
                Debug.println( "Mean " + meanSample + " SD " +
                        standardDeviation );
            }
        } catch( java.io.IOException e ) {
            Debug.printStackTrace( e );
        }
    }
    
    /** Change the mean and Standard Deviation to prevent re-computation of statistics
     in situations where all data units have the same values. This is bad practice and
     SHOULD NOT be done. */
    public final void fixStatistics( float mean, float sd ) {
        meanSample = mean;
        standardDeviation = sd;
        computeMean = false;
    }
    
    /** Change the mean and Standard Deviation to prevent re-computation of statistics
     in situations where all data units have the same values. This is bad practice and
     SHOULD NOT be done. */
    public final void fixStatistics() {
        meanSample = 4.105f;
        standardDeviation = 6.1621f;
        computeMean = false;
    }
    
} // end class
