/*
 * Callbacks sent to a view's listeners when it is invalidated, activated or deactivated.
 */
package lt.selmera.chart;

public interface ViewListener {
    
    public void viewInvalidated(View view);
    
    public void viewActivated(View view);
    
    public void viewDeactivated(View view);
}
