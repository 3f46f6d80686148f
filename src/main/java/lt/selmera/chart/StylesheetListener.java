package lt.selmera.chart;

public interface StylesheetListener {
    /**
     * Signals that any value may have changed, such as after a new parent is set, so listeners
     * should re-read everything.
     */
    void stylesheetChanged(Stylesheet sheet);

    /**
     * Notify listener that key changed
     */
    void stylesheetKeyChanged(Stylesheet sheet, Stylesheet.Key key);
}
