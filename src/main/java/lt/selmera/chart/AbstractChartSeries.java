package lt.selmera.chart;

import java.util.Properties;

import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.legend.NullLegendSymbol;

/**
 * Base of all series. While attached to a chart it listens to its data model and passes each
 * change to handleDataModelChangeEvent. Its entity parent is the chart.
 */
public abstract class AbstractChartSeries extends AbstractChartObject implements ChartSeries {

    private final ChartDataModel dataModel;
    private final ChartDataModelListener modelListener = new ChartDataModelListener() {
        public void modelChanged(ChartDataModelChangeEvent event) {
            handleDataModelChangeEvent(event);
        }
    };
    private String name;
    private boolean showNullValues;

    public AbstractChartSeries(ChartDataModel model) {
        this.dataModel = model;
    }

    public ChartDataModel getDataModel() {
        return dataModel;
    }

    protected void activate() {
        super.activate();
        dataModel.addListener(modelListener);
    }

    protected void deactivate() {
        dataModel.removeListener(modelListener);
        super.deactivate();
    }

    /**
     * By default the whole chart is laid out and painted again.
     */
    protected void handleDataModelChangeEvent(ChartDataModelChangeEvent event) {
        invalidate();
    }

    public boolean getShowNullValues() {
        return showNullValues;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A symbol that draws nothing; series with a visual key override this.
     */
    public LegendSymbol createLegendSymbol() {
        LegendSymbol symbol = new NullLegendSymbol();
        symbol.setReferencedEntity(this);
        return symbol;
    }

    /**
     * The name with the series' legend symbol, or null (no entry) for a series without a name.
     */
    public Legend.Entry createLegendEntry() {
        if (name == null) {
            return null;
        }
        return new Legend.Entry(name, createLegendSymbol());
    }

    public String getDescription() {
        return name;
    }

    public String getShortDescription() {
        return name;
    }

    public ChartEntity getParentEntity() {
        return chart();
    }

    public void fillEntitySheet(Properties properties) {
        if (name != null) {
            properties.put("series", name);
        }
    }
}
