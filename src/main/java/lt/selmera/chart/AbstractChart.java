package lt.selmera.chart;

import java.awt.Graphics;
import java.util.Locale;
import java.util.Properties;

import lt.selmera.util.ObjectArray;

/**
 * Base of all charts: a view (style tag "chart") that paints the chart and then its plugins on
 * top, with a draft mode for fast painting during interaction.
 */
public abstract class AbstractChart extends AbstractView implements Chart {

    /**
     * In draft mode charts skip costly effects such as antialiasing.
     */
    protected boolean draftMode;

    private final ObjectArray plugins = new ObjectArray();
    private Locale locale = Locale.getDefault();

    public AbstractChart() {
        style.setTag("chart");
    }

    public void addPlugin(ChartPlugin plugin) {
        plugins.addElement(plugin);
        plugin.install(this);
        repaint();
    }

    public void removePlugin(ChartPlugin plugin) {
        plugin.uninstall(this);
        plugins.removeElement(plugin);
        repaint();
    }

    public void setDraftMode(boolean draftMode) {
        if (this.draftMode != draftMode) {
            this.draftMode = draftMode;
            repaint();
        }
    }

    public boolean isDraftMode() {
        return draftMode;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        invalidate();
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Plugins listen to the container, so they are started when the chart gets one.
     */
    protected void activate() {
        super.activate();
        for (int i = 0; i < plugins.size(); i++) {
            if (plugins.elementAt(i) instanceof AbstractChartPlugin) {
                ((AbstractChartPlugin) plugins.elementAt(i)).containerActivated();
            }
        }
    }

    /**
     * Plugins are stopped while the container is still set, so they can unregister from it.
     */
    protected void deactivate() {
        for (int i = 0; i < plugins.size(); i++) {
            if (plugins.elementAt(i) instanceof AbstractChartPlugin) {
                ((AbstractChartPlugin) plugins.elementAt(i)).containerDeactivated();
            }
        }
        super.deactivate();
    }

    /**
     * By default the projector covers the whole chart bounds; Chart2D narrows it to the plot area
     * inside its axes.
     */
    protected void layout(Graphics g) {
        projector().setProjectionArea(getBounds());
        projector().prepare();
    }

    /**
     * Paints the chart, then each plugin on its own Graphics copy, in the order they were added.
     */
    protected void paint(Graphics g) {
        paintChart(g);
        for (int i = 0; i < plugins.size(); i++) {
            Graphics pg = g.create();
            ((ChartPlugin) plugins.elementAt(i)).paint(pg);
            pg.dispose();
        }
    }

    protected abstract void paintChart(Graphics g);

    /**
     * A chart is the top of the entity chain.
     */
    public ChartEntity getParentEntity() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getShortDescription() {
        return null;
    }

    public void fillEntitySheet(Properties properties) {
    }
}
