/*
 * Computes a discrete Fourier transform in place on separate real and imaginary arrays. It first
 * applies a bit-reversal permutation, then butterfly passes whose span doubles each time; isign
 * sets the sign of the exponent. No 1/N scaling is applied.
 */
package lt.selmera.math;

/**
 * In-place radix-2 fast Fourier transform.
 */
public class Fourier {
    public static void fft(double[] re, double[] im, double isign) {
        int length = re.length;
        // j tracks the bit-reversed index of i.
        int j = 0;

        // bit-reversal reordering
        for (int i = 0; i < length; i++) {
            // Swapping only when j > i exchanges each pair once.
            if (j > i) {
                double tr = re[i];
                re[i] = re[j];
                re[j] = tr;
                double ti = im[i];
                im[i] = im[j];
                im[j] = ti;
            }
            // Adds one to j as a reversed binary counter. Example: with length 8, i = 0 to 1 takes
            // j from 0 to 4, which is 001 reversed to 100.
            int m = length / 2;
            while (m >= 1 && j >= m) {
                j -= m;
                m /= 2;
            }
            j += m;
        }

        // Danielson-Lanczos butterflies
        for (int mmax = 1; mmax < length; ) {
            int istep = mmax * 2;
            double theta = isign * Math.PI / mmax;
            double wtemp = Math.sin(0.5 * theta);
            // Equals cos(theta) - 1; the recurrence below uses it to rotate the twiddle factor w
            // by theta each step.
            double wpr = -2.0 * wtemp * wtemp;
            double wpi = Math.sin(theta);
            double wr = 1.0;
            double wi = 0.0;
            for (int m = 0; m < mmax; m++) {
                for (int i = m; i < length; i += istep) {
                    j = i + mmax;
                    double tempr = wr * re[j] - wi * im[j];
                    double tempi = wr * im[j] + wi * re[j];
                    re[j] = re[i] - tempr;
                    im[j] = im[i] - tempi;
                    re[i] += tempr;
                    im[i] += tempi;
                }
                wtemp = wr;
                wr = wr * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
            }
            mmax = istep;
        }
    }
}
