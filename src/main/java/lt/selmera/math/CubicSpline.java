package lt.selmera.math;

/** Natural cubic spline interpolation, using the tridiagonal
 * algorithm to compute the second derivatives.
 */
 public class CubicSpline {
	double[] xs;
	double[] ys;
	double[] secondDerivs;

	
	/**
	 * x must be ascending with at least n values; the arrays are kept, not copied.
	 */
	public CubicSpline(double[] x,double[] y,int n)
	{	
		xs=x;
		ys=y;
		secondDerivs = new double[n];
		
		if(n<2)
		{throw new IllegalArgumentException("Invalid spline data");
		}
		int i,k;
		double p,sig;
		double[] u=new double[n];

		// Natural spline: zero second derivative at both ends, so n=2 gives a straight line.
		secondDerivs[0] = 0;//lower boundary condition set to be natural
		u[0] = 0;

		for (i=1;i<=n-2;i++) {

			if(xs[i]==xs[i-1]) 
			{throw new IllegalArgumentException("Invalid spline data");}//identical consecutive points

			//This is the decomposition loop of the tridiagonal algorithm. secondDerivs and u are used for temporary storage
			sig=(xs[i]-xs[i-1])/(xs[i+1]-xs[i-1]);
			p=sig*secondDerivs[i-1]+2.0;
			secondDerivs[i]=(sig-1.0)/p;
			// Change of slope at point i.
			u[i]=(ys[i+1]-ys[i])/(xs[i+1]-xs[i]) - (ys[i]-ys[i-1])/(xs[i]-xs[i-1]);
			u[i]=(6.0*u[i]/(xs[i+1]-xs[i-1])-sig*u[i-1])/p;
		}

		secondDerivs[n-1]=0;
		
		// Back-substitution: secondDerivs[k] still holds the decomposition factor here.
		for (k=n-2;k>=0;k--)
		{
   			secondDerivs[k]=secondDerivs[k]*secondDerivs[k+1]+u[k];
		}
	}
	
	public double interpolateAt(double x)
	{
	 	int klo,khi,k;
	 	double h,b,a,y;
	 	klo=0;
	 	khi=secondDerivs.length-1;
	 	// Bisection relies on ascending xs; x outside the range uses the first or last interval.
	 	while (khi-klo > 1)
	 	{
		  	k=(khi+klo) / 2;
		  	if (xs[k] > x) {khi=k;}else{klo=k;}
	 	}
//klo and khi now bracket the input xs

	 	h = xs[khi]-xs[klo];

	 	if (h != 0.0) /* xs MUST be distinct */
	 	{
	    	a = (xs[khi] - x)/h; //Cubic spline polynomial is now evaluated.
			b = (x - xs[klo])/h;
	    	y = a*ys[klo] + b*ys[khi] + 
	    	   	 ( (a*a*a-a)*secondDerivs[klo] + (b*b*b-b)*secondDerivs[khi] )*(h*h)/6;
			return y;
		}
	  	else
	  	{throw new IllegalArgumentException("Invalid spline data");}
	}
}
