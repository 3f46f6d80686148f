package lt.selmera.chart;

import java.awt.Graphics;

/**
 * Base of chart plugins. A plugin is installed on one chart; it is active (activate has run)
 * while that chart has a real container, whose mouse events plugins usually listen to.
 */
public abstract class AbstractChartPlugin implements ChartPlugin {

    private Chart chart;
    private boolean active;

    protected Chart chart() {
        return chart;
    }

    public void install(Chart chart) {
        this.chart = chart;
        if (chart.container() != NullViewContainer.instance) {
            containerActivated();
        }
    }

    public void uninstall(Chart chart) {
        containerDeactivated();
        this.chart = null;
    }

    /**
     * Draws on top of the chart; nothing by default.
     */
    public void paint(Graphics context) {
    }

    protected void activate() {
    }

    protected void deactivate() {
    }

    void containerActivated() {
        if (!active && chart != null) {
            active = true;
            activate();
        }
    }

    void containerDeactivated() {
        if (active) {
            active = false;
            deactivate();
        }
    }
}
