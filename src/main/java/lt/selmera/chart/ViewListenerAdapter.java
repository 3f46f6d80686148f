/*
 * Empty versions of all three ViewListener callbacks, so a subclass overrides only those it needs.
 */
package lt.selmera.chart;

public abstract class ViewListenerAdapter implements ViewListener {
    
    public void viewInvalidated(View view) {
    }
    
    public void viewActivated(View view) {
    }
    
    public void viewDeactivated(View view) {
    }
}
