package lt.selmera.math;

import java.util.Vector;

import lt.selmera.util.DoubleArray;

/** The cardinal spline interpolation algorithm.
 */

public class CardinalSpline{
	/**
	 * Slots 1..pointCount hold the caller's points; slots 0 and pointCount+1 are extra end points
	 * filled in by interpolate().
	 */
	private double[] controlX;
	private double[] controlY;
	private int pointCount;
	private double spacing;
	private int samplesPerSegment;
	private double minDistance;
	
	private DoubleArray wholeX;
	private DoubleArray wholeY;
	private Vector partialX;
	private Vector partialY;

	/**
	 * Cubic Bernstein weights for each sample index, shared by every segment.
	 */
	private double[] weight0;
	private double[] weight1;
	private double[] weight2;
	private double[] weight3;

	public CardinalSpline(double[] sx,double[] sy,int n,double spac,int intno,double mindist)
	{
		
		// At least two points are needed because interpolate() reads slot 2.
		if(n<2)
			{throw new IllegalArgumentException("Invalid spline data");}
		
		//number of points
		pointCount = n;
		//spacing
		spacing=spac;
		/*interpolation frequency
		Number of sample points inserted along each interpolated line*/
		if(intno<1)
		   {throw new IllegalArgumentException("Illegal interpolation frequency");}
		samplesPerSegment=intno;
		
		//minimum distance;
		if(mindist<0)
		   {throw new IllegalArgumentException("Illegal spline data");}
		minDistance=mindist;
		
		//initialise vectors used to store coordinates
		controlX = new double[pointCount+2];
		controlY = new double[pointCount+2];
		wholeX = new DoubleArray();
		wholeY = new DoubleArray();
		partialX = new Vector();
		partialY = new Vector();
		
		// sx and sy must each hold at least n values.
		for(int i=0;i<n;i++)
			{
			controlX[i+1] = sx[i];
			controlY[i+1] = sy[i];
			}
			
		weight0 = new double[samplesPerSegment];
		weight1 = new double[samplesPerSegment];
		weight2 = new double[samplesPerSegment];
		weight3 = new double[samplesPerSegment];

		// Sample i uses t = i/samplesPerSegment, so samples span t from 0 to just below 1; t=1 is the
		// next segment's start.
		double t = 0; //parameter value
		for (int i=0;i<samplesPerSegment;i++)
		{
				double mt = (1.0-t);
				double mt2 = mt*mt;
				double t2 = t*t;
				
				weight0[i] = (mt2*mt);
				weight1[i] = (3.0*t*mt2);
				weight2[i] = (3.0*t2*mt);
				weight3[i] = (t2*t);
				t+=1.0/samplesPerSegment;
		}
		
	}//cardinalSpline constructor
	
	
	
	
	/**
	 * Do the interpolation on stored data.
	 */
	public void interpolate()
	{
//Extend control points beyond end points

		if (
		   (controlX[1]==controlX[pointCount])&&
		   (controlY[1]==controlY[pointCount])
		)
		{//End points are coincidental  /* Closed */
				// Closed curve: wrap the neighbours around so the join is smooth.
				controlX[0] = controlX[pointCount-1];
		 		controlY[0] = controlY[pointCount-1];

		 		controlX[pointCount+1] = controlX[2];
				controlY[pointCount+1] = controlY[2];
		}
		else
		{//Mirror second and last but one points about end points
				// Open curve: mirror the neighbour, e.g. x 0 then 3 gives x -3 in slot 0.
				controlX[0] = controlX[1]-(controlX[2]-controlX[1]);
				controlY[0] = controlY[1]-(controlY[2]-controlY[1]);

		 		controlX[pointCount+1] = controlX[pointCount]+
		 							 (controlX[pointCount]-controlX[pointCount-1]);
		 		controlY[pointCount+1] = controlY[pointCount]+
		 							 (controlY[pointCount]-controlY[pointCount-1]);
		}//End points are not coincidental


//Define interpolation spline: 

	//step through Control Points
	for (int i=1;i<pointCount;i++)
	{
		double dist = Math.sqrt(
							   (controlX[i+1]-controlX[i])*(controlX[i+1]-controlX[i])+
							   (controlY[i+1]-controlY[i])*(controlY[i+1]-controlY[i])
							   );
		int intno = samplesPerSegment;
		// Short segments get fewer samples: 25 samples, minDistance 10, dist 6 gives 25/(20/6)/3 =
		// 2.
		if(dist < 2*minDistance)
		{
		   	intno = (int) (samplesPerSegment / (2*minDistance/dist) /3);
		}
		// Truncation can give 0; keep at least the segment's start point.
		if(intno==0) intno = 1;
		
		DoubleArray partXVector = new DoubleArray();
		DoubleArray partYVector = new DoubleArray();

		//step through each line segment
		for (int j=0;j<intno;j++)
		{
				int k = j*samplesPerSegment/intno;
				// Inner handles are each point offset by its neighbours' difference divided by
				// spacing, so a larger spacing gives shorter handles.
				double x = 	controlX[i]*weight0[k]+
					 	(controlX[i]+(controlX[i+1]-controlX[i-1])/spacing)*weight1[k] +
					 	(controlX[i+1]-(controlX[i+2]-controlX[i])/spacing)*weight2[k] +
					 	 controlX[i+1]*weight3[k];

				double y =	controlY[i]*weight0[k]+
					 	(controlY[i]+(controlY[i+1]-controlY[i-1])/spacing)*weight1[k] +
					 	(controlY[i+1]-(controlY[i+2]-controlY[i])/spacing)*weight2[k] +
					 	 controlY[i+1]*weight3[k];
					 	 
				wholeX.addElement(x);
				wholeY.addElement(y);
				partXVector.addElement(x);
				partYVector.addElement(y);

		}//for samples in line segment
		partialX.addElement(partXVector);
		partialY.addElement(partYVector);
	}//for Control Points
    
	// No segment emits t=1, so the final point is appended to both outputs here.
	wholeX.addElement(controlX[pointCount]);
	wholeY.addElement(controlY[pointCount]);
	((DoubleArray)partialX.lastElement()).addElement(controlX[pointCount]);
	((DoubleArray)partialY.lastElement()).addElement(controlY[pointCount]);
	
    }//interpolate


    
	

    

    public double[] getWholeSplinePointsX()
	{
		return wholeX.toArray();
	}
    public double[] getWholeSplinePointsY()
	{
		return wholeY.toArray();
	}
    /**
     * Returns the live list, one DoubleArray per segment; the last one also ends with the final
     * point.
     */
    public Vector getPartialSplinePointsX()
	{
		return partialX;
	}
    public Vector getPartialSplinePointsY()
	{
		return partialY;
	}

 
}//CardinalSpline
