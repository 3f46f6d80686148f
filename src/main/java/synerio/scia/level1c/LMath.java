/*
 * Numeric helpers for polynomial evaluation, linear interpolation in one and two variables, Akima
 * spline interpolation and in-place bubble sorts. c_akima pads copies of the data by four slots
 * and calls akima_su, which calls akima_ex to add two points on each side and compute segment
 * slopes, then builds per-segment cubic coefficients that c_akima evaluates. poly and the Akima
 * code work through static scratch arrays shared by every call, and these arrays bound the input
 * sizes.
 */
package synerio.scia.level1c;

public class LMath {

/**
 * Holds the powers of the argument for poly, highest first; its five slots limit coeff to five
 * entries.
 */
private static final double[] xes     = new double[5];


public LMath() {
}



/**
 * Because xes[k] becomes value^(len-1-k), coeff holds the highest power first: coeff {2,3,1} at
 * value 2 gives xes {4,2,1} and 8+6+1 = 15.
 */
public static double poly(double value,float[] coeff) {
  int len=coeff.length;
  double output=0.0;

  xes[len-1]=1.0;

  for (int i=2;i<=len;i++) {
    xes[len-i]=xes[len-i+1] * value;
  }
  for (int i=0;i<len;i++) {
    output=output+coeff[i] * xes[i];
  }
  return  output;
}

/**
 *  Square root computed as exp(0.5 * log(value)).
 *
 */
protected final static double sqrt(double value) {
  return  Math.exp(0.5D * Math.log(value));
}

/**
 * Linear interpolation per element between data_0 at azim[0] and data_1 at azim[1], measured back
 * from azim[1]. For example, azim {0,10}, values 5 and 15 and theazim 4 give slope 1, comm 6 and a
 * result of 9.
 */
protected final static void inter(float theazim,float[] azim,float[]data_0,float[]data_1,float[]vals) {
  float denom = azim[1] - azim[0];
  float comm  = azim[1] - theazim ;
  for (int i=0;i<data_1.length;i++) {
    float slope = (data_1[i] - data_0[i]) / denom;
    vals[i] = data_1[i] - comm * slope;
  }
}


/**
 * Each tmp row moves data_1 toward data_2 by theazim - azim[0] along azimuth, and the second loop
 * blends the tmp rows linearly in elevation.
 */
protected final static float[] inter3d(float theazim, float theelev, float[]azim,float[]elev,float[] data_1,float[]data_2) {
  int n_data = data_1.length;
  float tmp[][]=new float[2][n_data];
  float outarr[]=new float[n_data];

  for (int i_el=0;i_el<2;i_el++){
    for(int i_dat=0;i_dat<n_data;i_dat++){
      float div = azim[1]-azim[0];
      float slope = (data_2[i_dat] - data_1[i_dat])/div;
      float delta_x     = theazim - azim[0];
      tmp[i_el][i_dat] = data_1[i_dat] + delta_x * slope;
    }
  }
  for (int i_dat=0;i_dat<n_data;i_dat++) {
        float div = elev[1]-elev[0];
        float slope = (tmp[1][i_dat] - tmp[0][i_dat])/div;
        float delta_x     = theelev - elev[0];
        outarr[i_dat] = tmp[0][i_dat] + delta_x * slope;
  }
  return(outarr);
}

/**
 * Ascending bubble sort on row 0 over the first len columns; rows 1 and 2 move with row 0, so each
 * column stays together.
 */
static public void sortSpecial(double[][] arr,int len){
double temp=0, temp1=0, temp2=0;
int i=0, j=0;
  for (i = len; i>0; i--)
    for (j = 0; j<i-1; j++) {
      if (arr[0][j] > arr[0][j + 1]) {
        temp = arr[0][j];
        temp1 = arr[1][j];
        temp2 = arr[2][j];
        arr[0][j] = arr[0][j + 1];
        arr[1][j] = arr[1][j + 1];
        arr[2][j] = arr[2][j + 1];
        arr[0][j + 1] = temp;
        arr[1][j + 1] = temp1;
        arr[2][j + 1] = temp2;
      }
    }
 };

/**
 * xin must be ascending, and so must xwanted, since index only moves forward; n_wanted only gates
 * the early return. For xin {0,1,2}, yin {0,10,30} and x 1.5, index reaches 2 and the slope is 20,
 * so the output is 30 + 20*(-0.5) = 20.
 */
public static void c_interpol(float[]xin,float[]yin,double[]xwanted,int n_wanted,float[]output){
  int index=0;
  int noin=xin.length;
  if (noin<2) return;
  if(n_wanted<1) return;
  while (index<noin-1 && xin[index+1] <= xwanted[0]) index++;

  for(int i=0;i<xwanted.length;i++){
    while (xin[index]<xwanted[i] && index <noin-1 ) index++;
    if( index == noin) index=noin-1;
    // Clamping index to 1 extrapolates the first segment below xin[0]; past the end, index stays
    // at noin-1 and the last segment is extended.
    if( index == 0 ) index=1;
    float slope=(yin[index]-yin[index-1])/(xin[index] - xin[index -1]);
    output[i]=(float)(yin[index] + slope * (xwanted[i]-xin[index]));
    }
}


/**
 * xin and xwanted must be ascending, and xin needs at least three points because akima_ex reads
 * x_arr[4].
 */
public static void c_akima(double[]xin,double[]yin,double[]xwanted,double[]ywanted){
    int nin=xin.length;
    int nwanted=xwanted.length;
  int loop=0, nleft=0, nright=0;
  double a_arr[]=new double[nin+4];
  double b_arr[]=new double[nin+4];
  double c_arr[]=new double[nin+4];
  double d_arr[]=new double[nin+4];

  double x_arr[]=new double[nin+4];
  double y_arr[]=new double[nin+4];
  System.arraycopy(xin,0,x_arr,0,nin);
  System.arraycopy(yin,0,y_arr,0,nin);
  akima_su(x_arr, y_arr, nin, a_arr, b_arr, c_arr, d_arr);


 // After nin--, nin is the last index, and nleft becomes the start of the segment containing
 // xwanted[loop]. It is 0 below xin[0] and nin-1 beyond the end, where the cubic is extrapolated.
 for (nin--, loop=0; loop < nwanted; loop++) {

      while(xwanted[loop] > xin[nright] && nright < nin && loop < xwanted.length) {
    nleft = nright;
    nright++;
      }

      double delta = xwanted[loop] - xin[nleft];

      ywanted[loop] = ((a_arr[nleft] + b_arr[nleft] * delta + c_arr[nleft] * delta * delta + d_arr[nleft] * delta * delta * delta));

  }


}


/**
 * slopes is indexed up to n_source+2, so at most 4097 points fit.
 */
private final static double[] tangents=new double[4100];
private final static double[] slopes = new double[4100];

private static void akima_su(double[] x_arr,
               double[] y_arr,
               int n_source,
               double[] a_arr,
               double[] b_arr,
               double[] c_arr,
               double[] d_arr)
  {
  // For y = x² on [0,1], the slope is 1 and the tangents are 0 and 2, so c = (3-0-2)/1 = 1 and d =
  // (0+2-2)/1 = 0.
  int i;

  akima_ex(n_source, x_arr, y_arr, slopes);

  /* compute first order derivatives */
  for (i = 2; i < n_source+2; i++)
    {
    // s[i-1] is weighted by |s[i+1]-s[i]| and s[i] by |s[i-1]-s[i-2]|, with a plain mean when both
    // sides are flat.
    if (slopes[i-2] == slopes[i-1] && slopes[i] == slopes[i+1])
      tangents[i] = 0.5 * (slopes[i-1] + slopes[i]);
    else if (Math.abs(slopes[i+1] - slopes[i]) + Math.abs(slopes[i-1] - slopes[i-2]) != 0.0)
      tangents[i] = (Math.abs(slopes[i+1] - slopes[i]) * slopes[i-1] + Math.abs(slopes[i-1] - slopes[i-2]) * slopes[i]) / (Math.abs(slopes[i+1] - slopes[i]) + Math.abs(slopes[i-1] - slopes[i-2]));
    else tangents[i] = 0.0;
    }

  /* parcel polynomial coefficients */
  for (i = 0; i < n_source; i++)
    {
    // This shift restores real point i at index i, but slopes stays padded, so segment i uses
    // slopes[i+2].
    x_arr[i] = x_arr[i + 2];
    y_arr[i] = y_arr[i + 2];
    tangents[i] = tangents[i + 2];
    }

  for (i=0; i < n_source-1; i++)
    {
    a_arr[i]=y_arr[i];
    b_arr[i]=tangents[i];
    if (x_arr[i + 1] - x_arr[i] > 1.0e-10)
      c_arr[i] =
    (3.0 * slopes[i+2] - 2.0 * tangents[i] - tangents[i + 1]) /
      (x_arr[i + 1] - x_arr[i]);
    else
      c_arr[i] = 0.0;

    // This guard compares the squared spacing, so d drops to 0 for spacings up to about 1e-5,
    // while c drops only below 1e-10.
    if ((x_arr[i + 1] - x_arr[i]) * (x_arr[i + 1] - x_arr[i]) > 1.0e-10)
      d_arr[i] = (tangents[i] + tangents[i + 1] - 2.0 * slopes[i + 2]) /
    ((x_arr[i + 1] - x_arr[i]) * (x_arr[i + 1] - x_arr[i]));
    else d_arr[i] = 0.0;
    }
  }


/*
extend table for Akima algorithm at each side to avoid
complicated test evaluation during Akima calculations
*/
private static void akima_ex(int n_source, double[]x_arr,double[] y_arr,double[] slopes)  {
// Copying from the top down shifts the data right by two without overwriting entries that are
// still to be read.
int i;
for (i=0; i<n_source; i++) {
  x_arr[n_source+1-i]=x_arr[n_source-1-i];
  y_arr[n_source+1-i]=y_arr[n_source-1-i];
}
x_arr[1] = x_arr[2] + x_arr[3] - x_arr[4];
x_arr[0] = x_arr[1] + x_arr[2] - x_arr[3];
x_arr[n_source+2] = x_arr[n_source+1] + x_arr[n_source] -
  x_arr[n_source - 1];
x_arr[n_source+3] = x_arr[n_source+2] + x_arr[n_source+1] -
  x_arr[n_source];
/*  calculate the slopes for each y/x set */
for (i=2; i<n_source+1; i++) {
  /* check for x-values -- duplicate x -> slope = 0.0 */
  if (x_arr[i+1] - x_arr[i] < 1.0e-10)
     slopes[i] = 0.0;
  else
    slopes[i] = (y_arr[i+1] - y_arr[i])/(x_arr[i+1] - x_arr[i]);
}

// Each padded slope is twice the next inward slope minus the one after it, so slopes 1 and 3 give
// -1.
y_arr[1] = y_arr[2] + (x_arr[2] - x_arr[1]) * (slopes[3] - 2.0 * slopes[2]);
if (x_arr[2] - x_arr[1] < 1.0e-10) slopes[1] = 0.0;
else slopes[1] = (y_arr[2] - y_arr[1])/(x_arr[2] - x_arr[1]);

y_arr[0] = y_arr[1] + (x_arr[1] - x_arr[0]) * (slopes[2] - 2.0 * slopes[1]);
if (x_arr[1] - x_arr[0] < 1.0e-10) slopes[0] = 0.0;
else slopes[0] = (y_arr[1] - y_arr[0])/(x_arr[1] - x_arr[0]);

y_arr[n_source+2] = y_arr[n_source+1] + (x_arr[n_source+2] -
  x_arr[n_source+1]) * (2.0 * slopes[n_source]
  - slopes[n_source - 1]);
if (x_arr[n_source+2] - x_arr[n_source + 1] < 1.0e-10)
  slopes[n_source+1] = 0.0;
else slopes[n_source+1] = (y_arr[n_source+2] -
  y_arr[n_source + 1])/
  (x_arr[n_source+2] - x_arr[n_source + 1]);

y_arr[n_source+3] = y_arr[n_source+2] + (x_arr[n_source+3] -
   x_arr[n_source+2]) * (2.0 * slopes[n_source+1]
   - slopes[n_source]);
if (x_arr[n_source+3] - x_arr[n_source+2] < 1.0e-10)
  slopes[n_source+2] = 0.0;
else slopes[n_source+2] = (y_arr[n_source+3] -
  y_arr[n_source+2])/
  (x_arr[n_source+3] - x_arr[n_source+2]);
}



/*! \brief
    bubble sort
    \param thearray the array to be sorted
    \param sizeofarray the size of the array to be sorted
*/
protected static void bubble_sort(double[] thearray,int sizeofarray) {
  double temp;
  for (int i = sizeofarray - 1; i >= 0; i--)
    for (int j = 0; j < i; j++) {
       if (thearray[j] > thearray[j + 1]) {
         temp = thearray[j];
         thearray[j] = thearray[j + 1];
     thearray[j+1] = temp;
       }
     }
}

/**
 * For (0,0) and (2,4) at x 3, the slope is 2 and the value is 4 + 2*1 = 6.
 */
protected static void lineFit(double x1,double x2,double y1,double y2,double[]xwanted,double[]values){
 double slope=(y2-y1)/(x2-x1);
 for(int index=0;index<xwanted.length;index++){
    values[index]=y2+slope*(xwanted[index]-x2);
  }
}
protected static void bubble_sort(float[] thearray,int sizeofarray) {
  float temp;
  try {
    for (int i = sizeofarray - 1; i > 0; i--)
      for (int j = 0; j < i; j++) {
        if (thearray[j] > thearray[j + 1]) {
          temp = thearray[j];
          thearray[j] = thearray[j + 1];
          thearray[j + 1] = temp;
        }
      }
  }
  catch (Exception e) {
    // an index past the end stops the sort silently
  }

}

}
