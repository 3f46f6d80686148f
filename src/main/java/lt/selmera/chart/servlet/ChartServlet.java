package lt.selmera.chart.servlet;

import java.awt.Dimension;
import java.awt.Image;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import lt.selmera.chart.View;

/**
 * Superclass for servlets rendering chart images from request data.
 * Subclasses create the chart in createChart(); it is then rendered by a ChartImageBuilder.
 */
public abstract class ChartServlet extends ImageServlet {

   /**
    * This method must be overriden in all subclasses. It builds the View to render
    * from the given request.
    *
    * @param request The HTTP request that started this application.
    * @return A Chart that can render the chart image, or null if there is none
    * @exception javax.servlet.ServletException
    */
   protected abstract View createChart(HttpServletRequest request) throws ServletException;

   /**
    * This function returns the size of the image to be created.
    * By default, return 400x300, but it may be overriden.
    */
   protected Dimension getPreferredSize() {
      // Subclasses override this to change the size of every rendered image.
      return new Dimension(400, 300);
   }

   /**
    * Renders the chart returned by createChart() into an image of the preferred size.
    */
   protected final Image createImage(HttpServletRequest request) throws ServletException {
      // A null view yields a null image without creating a builder.
      View chart = createChart(request);
      if (chart == null) return null;
      // A new builder is created for each request, so concurrent requests share no image or
      // bounds.
      ChartImageBuilder container = new ChartImageBuilder(chart);
      container.setSize(getPreferredSize());
      container.render();
      return container.getImage();
   }
}
