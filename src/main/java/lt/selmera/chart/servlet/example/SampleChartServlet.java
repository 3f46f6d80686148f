package lt.selmera.chart.servlet.example;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import lt.selmera.chart.ChartObject;
import lt.selmera.chart.Grid;
import lt.selmera.chart.SimpleChartDataModel2D;
import lt.selmera.chart.View;
import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.ConnectedSeries;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.servlet.ChartServlet;
import lt.selmera.chart.view.LabeledChart;

/**
 * Example of a concrete ChartServlet: a GET answers with a PNG line chart of the request's
 * values.
 * <p>
 * Parameters: {@code values} (comma-separated numbers, plotted against their index 0, 1, 2, ...;
 * default a small sample), {@code title} (chart title, default "Sample chart") and {@code name}
 * (series name in the legend, default "values"). Example:
 * {@code GET /chart?values=3,1,4,1,5,9&title=Demo}.
 */
public class SampleChartServlet extends ChartServlet {

    static final String DEFAULT_VALUES = "1,4,2,8,5,9";

    protected View createChart(HttpServletRequest request) throws ServletException {
        Double[] ys = parseValues(param(request, "values", DEFAULT_VALUES));
        Double[] xs = new Double[ys.length];
        double min = 0, max = 0;
        for (int i = 0; i < ys.length; i++) {
            xs[i] = new Double(i);
            min = Math.min(min, ys[i].doubleValue());
            max = Math.max(max, ys[i].doubleValue());
        }
        if (max == min) {
            max = min + 1;
        }

        Axis2DX xAxis = new Axis2DX(new MathAxisMapper(0, Math.max(1, ys.length - 1)));
        Axis2DY yAxis = new Axis2DY(new MathAxisMapper(min, max));
        ConnectedSeries series = new ConnectedSeries(new SimpleChartDataModel2D(xs, ys), xAxis, yAxis);
        series.setName(param(request, "name", "values"));

        Chart2D chart = new Chart2D();
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);
        chart.setObjects(new ChartObject[]{new Grid(xAxis, yAxis), xAxis, yAxis, series});

        LabeledChart view = new LabeledChart(chart);
        view.setTitle(param(request, "title", "Sample chart"));
        view.setBottomView(new Legend(chart));
        return view;
    }

    private static String param(HttpServletRequest request, String name, String fallback) {
        String value = request.getParameter(name);
        return value == null || value.length() == 0 ? fallback : value;
    }

    /**
     * "1, 2.5,3" gives {1.0, 2.5, 3.0}; anything that is not a number is refused.
     */
    static Double[] parseValues(String text) throws ServletException {
        String[] parts = text.split(",");
        Double[] values = new Double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Double.valueOf(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new ServletException("values must be comma-separated numbers: " + text);
        }
        return values;
    }
}
