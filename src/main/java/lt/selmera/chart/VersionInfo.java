/*
 * Holds a single package-level boolean constant, which is set to false.
 */
package lt.selmera.chart;

interface VersionInfo {
    boolean trialVersion = false;
}
